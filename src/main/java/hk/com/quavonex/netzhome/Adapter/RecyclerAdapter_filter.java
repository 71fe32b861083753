package hk.com.quavonex.netzhome.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;

import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.Model.NexusDevice;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.utils.CircleTransform;

import java.util.ArrayList;

/**
 * Rows of devices that toggle a selection, stored as each NexusDevice's shared flag. The list is
 * used as given, not copied, so toggles change the caller's objects.
 */
public class RecyclerAdapter_filter
        extends RecyclerView.Adapter<RecyclerAdapter_filter.ViewHolder> {

    private ArrayList<NexusDevice> mDevices;
    private Context mContext;
    OnItemClickListener onItemClickListener;
    NexusDevice device;
    boolean isScene;

    public interface OnItemClickListener {
        public void onItemClicked();
    }

    public RecyclerAdapter_filter(
            Context context, ArrayList<NexusDevice> _devices, boolean _isScene,
            OnItemClickListener _onItemClickListener) {
        // Without stable ids, notifyDataSetChanged rebinds every visible row.
        setHasStableIds(false);
        mDevices = _devices;
        mContext = context;
        onItemClickListener = _onItemClickListener;
        isScene = _isScene;
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(
            ViewGroup viewGroup, int viewType) {

        Context context = viewGroup.getContext();

        View v = LayoutInflater.from(context).inflate(R.layout.add_device_to_group_listitem, viewGroup, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        // Get element from your dataset at this position and replace the contents of the view
        // with that element
        {
            try {

                    viewHolder.Title.setText(mDevices.get(position).title);
                    viewHolder.selected.setVisibility(mDevices.get(position).shared ? View.VISIBLE : View.INVISIBLE);

                // A device with a realPath gets a 200x200 circle-cropped bitmap, set by hand
                // through a target on the thumbnail view. Other devices show their thumbnail
                // resource. Either load cancels one still pending on the view for the device the
                // recycled row showed before.
                if (mDevices.get(position).realPath != null) {
                    Glide.with(mContext)
                            .load(mDevices.get(position).realPath)
                            .asBitmap()
                            .override(200, 200)
                            .transform(new CircleTransform(mContext))
                            .into(new ViewTarget<ImageView, Bitmap>(viewHolder.thumbnail) {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    viewHolder.thumbnail.setImageBitmap(resource);
                                }
                            });
                } else {
                    setImageGrid(viewHolder.thumbnail, mDevices.get(position));
                }
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In scene mode, the shared manager's flags are cleared before this row's
                        // flag is toggled.
                        if (isScene) {
                            DeviceManager.getSharedManager().clearAllSharedFlag();
                        }
                        mDevices.get(position).shared = !mDevices.get(position).shared;
                        // Refreshes all rows rather than one, because clearing flags in scene mode
                        // can change other rows' check marks. The listener is told only after the
                        // flags are updated.
                        notifyDataSetChanged();
                        onItemClickListener.onItemClicked();
                    }
                });

                viewHolder.itemView.setTag(device);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Touch-helper states are shown by the row background: light grey while active, fully
     * transparent when cleared.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements RecyclerAdapter_filter.ItemTouchHelperViewHolder {
        private ImageView thumbnail;
        private ImageView selected;
        private TextView Title;

        public ViewHolder(View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.add_device_to_group_thumbnail);
            Title = (TextView) itemView.findViewById(R.id.add_device_to_group_title);
            selected = (ImageView) itemView.findViewById(R.id.add_device_to_group_selected);

        }


        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }


        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public interface ItemTouchHelperViewHolder {

        /**
         * Marks the item view as active.
         */
        void onItemSelected();

        /**
         * Clears the item view's active state.
         */
        void onItemClear();
    }

    private void setImageGrid(final ImageView thumbnail, NexusDevice device) {
        Glide.with(mContext).load(device.getThumbnailResId()).transform(new CircleTransform(mContext)).into(thumbnail);
    }

    public interface OnStartDragListener {

        /**
         * Called when a view is requesting a start of a drag.
         *
         * @param viewHolder The holder of the view to drag.
         */
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

}
