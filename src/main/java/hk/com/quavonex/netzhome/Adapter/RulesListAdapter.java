/*
 * Backs a rule list with five rows of the rules_listitem layout. Each row holds a title, a switch
 * image and six more images looked up by id. It offers the same edit, delete and normal-mode
 * switches and drag interfaces as the room list. setEdit and setDelete keep the two flags from
 * both being set and rebind all rows, and normalMode clears DeviceManager's shared flags when
 * leaving either mode.
 */
package hk.com.quavonex.netzhome.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.R;

import java.util.ArrayList;

public class RulesListAdapter extends RecyclerView.Adapter<RulesListAdapter.ViewHolder>implements SimpleItemTouchHelperCallback.ItemTouchHelperAdapter{
    private Context mContext;
    private boolean isEditing;
    private boolean isDeleting;
    private OnStartDragListener onStartDragListener;
    /**
     * Looks up the title, switch, left image and five right images once per row; onItemSelected
     * paints the active row light grey until onItemClear resets it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        TextView rule_title;
        ImageView switch_image,left_image,right_image1,right_image2,right_image3,right_image4,right_image5;


        public ViewHolder(View itemView) {
            super(itemView);
            rule_title = (TextView) itemView.findViewById(R.id.rules_listitem_title);
            switch_image = (ImageView) itemView.findViewById(R.id.rules_listitem_switch);
            left_image = (ImageView) itemView.findViewById(R.id.rules_listitem_left_image);
            right_image1 = (ImageView) itemView.findViewById(R.id.rules_listitem_right_image1);
            right_image2 = (ImageView) itemView.findViewById(R.id.rules_listitem_right_image2);
            right_image3 = (ImageView) itemView.findViewById(R.id.rules_listitem_right_image3);
            right_image4 = (ImageView) itemView.findViewById(R.id.rules_listitem_right_image4);
            right_image5 = (ImageView) itemView.findViewById(R.id.rules_listitem_right_image5);

        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }
        @Override
        public void onItemClear() {
            // Fully transparent, which drops the highlight from onItemSelected.
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Sends only the removal notification for position; the adapter holds no list, so there is
     * nothing else to update.
     */
    @Override
    public void onItemDismiss(int position) {
        notifyItemRemoved(position);
    }

    /**
     * Notifies the move from fromPosition to toPosition and returns true to report it as accepted.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Log.v("toPosition", toPosition + "");
        notifyItemMoved(fromPosition,toPosition);
        return true;
    }

    public RulesListAdapter(Context context, ArrayList rules,OnStartDragListener listener) {
        this.setHasStableIds(true);
        mContext = context;
        onStartDragListener = listener;
    }

    /**
     * Always reports five rows, so five list items are created and bound.
     */
    @Override
    public int getItemCount() {
        return 5;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)  {
        // inflate rule list item
        Context context = viewGroup.getContext();
        // Inflated at the layout's own height, unlike room rows, which are resized to a share of
        // the screen height.
        View v = LayoutInflater.from(context)
                .inflate(R.layout.rules_listitem, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

    }

    public void refresh()
    {
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }


    /**
     * Turning editing on or off always clears deleting mode, then every row is rebound.
     */
    public void setEdit(boolean isEdit) {
        isEditing = isEdit;
        isDeleting = false;
        notifyDataSetChanged();
    }

    /**
     * Turning deleting on or off always clears editing mode, then every row is rebound.
     */
    public void setDelete(boolean isDelete) {
        isDeleting = isDelete;
        isEditing = false;
        notifyDataSetChanged();
    }

    public void normalMode() {

        // The shared DeviceManager flags are cleared only when leaving editing or deleting mode;
        // after that both flags are off and every row is rebound.
        if (isEditing || isDeleting)
            DeviceManager.getSharedManager().clearAllSharedFlag();

        isEditing = false;
        isDeleting = false;
        notifyDataSetChanged();
    }

    public interface OnStartDragListener {

        /**
         * Called when a view is requesting a start of a drag.
         *
         * @param viewHolder The holder of the view to drag.
         */
        void onStartDrag(RecyclerView.ViewHolder viewHolder);

    }
    public interface ItemTouchHelperViewHolder {

        /**
         * Called when the {@link ItemTouchHelper} first registers an item as being moved or swiped.
         * Implementations should update the item view to indicate it's active state.
         */
        void onItemSelected();


        /**
         * Called when the {@link ItemTouchHelper} has completed the move or swipe, and the active item
         * state should be cleared.
         */
        void onItemClear();
    }
}
