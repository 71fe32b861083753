package hk.com.quavonex.netzhome.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import hk.com.quavonex.netzhome.Activity.ChooseDeviceToSceneActivity;
import hk.com.quavonex.netzhome.Activity.SceneActionActivity;
import hk.com.quavonex.netzhome.Model.NexusDevice;
import hk.com.quavonex.netzhome.Model.SceneAction;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.utils.DeleteDialog;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The actions of one scene, one row per device, followed by one trailing "add action" row at
 * position list.size(). A tap on an action opens it for editing, its delete button removes it
 * from the scene, and the add row picks a device for a new action. setSceneId must be called
 * before any of these is used.
 */
public class SceneActionListAdapter extends RecyclerView.Adapter<SceneActionListAdapter.ViewHolder>
        implements SimpleItemTouchHelperCallback.ItemTouchHelperAdapter {

    private Context mContext;
    private AQuery aq;
    private ArrayList<SceneAction> sceneActions;
    private OnStartDragListener mDragStartListener;
    private String sceneId;

    /**
     * The list is kept by reference, so the caller's reloads show after notifyDataSetChanged and
     * deletions here change the caller's list.
     */
    public SceneActionListAdapter(Context context, ArrayList<SceneAction> _sceneActions, OnStartDragListener startDragListener) {
        mContext = context;
        aq = new AQuery(mContext);
        sceneActions = _sceneActions;
        mDragStartListener = startDragListener;
    }

    public void setSceneId(String _sceneId) {
        sceneId = _sceneId;
    }

    @Override
    public int getItemCount() {
        // one extra row at the end for the "add action" button
        return (sceneActions == null ? 1 : sceneActions.size() + 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.scene_action_listitem, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Every view is set on both branches, because holders are recycled between the add row
        // and the action rows.
        if (sceneActions == null || position == sceneActions.size()) {
            holder.title.setText(R.string.scene_detail_add_action);
            holder.thumbnail.setImageResource(R.drawable.add_circle_stroke);
            holder.delete.setVisibility(View.GONE);
            holder.delete.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, ChooseDeviceToSceneActivity.class);
                    intent.putExtra("scene_id", sceneId);
                    mContext.startActivity(intent);
                }
            });
        } else {
            final SceneAction sceneAction = sceneActions.get(position);
            final NexusDevice device = sceneAction.getNexusDevice();

            holder.title.setText(device.title);
            holder.thumbnail.setImageResource(device.getThumbnailResId());
            holder.delete.setVisibility(View.VISIBLE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Edit mode of SceneActionActivity: the saved actions are loaded from
                    // "actions", and Done sends them back under action_id.
                    Intent intent = new Intent(mContext, SceneActionActivity.class);
                    intent.putExtra("isCreate", false);
                    intent.putExtra("action_id", sceneAction.getActionId());
                    intent.putExtra("actions", sceneAction.getActions());
                    intent.putExtra("scene_id", sceneId);
                    intent.putExtra("device_id", device.id);
                    intent.putExtra("device_name", device.title);
                    mContext.startActivity(intent);
                }
            });

            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row is removed only after the server confirms the delete. Every row is
                    // rebound, because the positions after it shift down by one. The entry is
                    // found by its action id: a reload meanwhile refills the list with new objects.
                    DeleteDialog deleteDialog = new DeleteDialog(mContext, aq, sceneAction.getActionId(), device.title, DeleteDialog.DELETE_TYPE.SceneAction, new DeleteDialog.DialogInterface() {
                        @Override
                        public void onDelete() {
                            for (int i = sceneActions.size() - 1; i >= 0; i--) {
                                if (sceneActions.get(i).getActionId().equals(sceneAction.getActionId())) {
                                    sceneActions.remove(i);
                                }
                            }
                            notifyDataSetChanged();
                        }
                    });
                    deleteDialog.setSceneId(sceneId);
                    deleteDialog.show();
                }
            });

            // A long press hands the row to the host, which may start a drag.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Log.v("onStartDrag", "" + holder.getAdapterPosition());
                    mDragStartListener.onStartDrag(holder);
                    return true;
                }
            });
        }
    }

    /**
     * Moves by adjacent swaps so the items in between shift one place. A target at or past
     * sceneActions.size() (the add row) leaves the list unchanged.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition >= sceneActions.size() || toPosition >= sceneActions.size()) {
            return false;
        }
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(sceneActions, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(sceneActions, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Removes only the local list entry and its row.
     */
    @Override
    public void onItemDismiss(int position) {
        sceneActions.remove(position);
        notifyItemRemoved(position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView title;
        private TextView delete;

        public ViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.scene_action_listitem_thumbnail);
            title = (TextView) itemView.findViewById(R.id.scene_action_listitem_title);
            delete = (TextView) itemView.findViewById(R.id.scene_action_listitem_delete);
        }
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
