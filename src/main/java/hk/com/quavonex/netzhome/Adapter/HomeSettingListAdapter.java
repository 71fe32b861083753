package hk.com.quavonex.netzhome.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.daimajia.swipe.SwipeLayout;

import hk.com.quavonex.netzhome.Activity.AddHomeActivity;
import hk.com.quavonex.netzhome.Model.PlaceGroup;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.utils.DeleteDialog;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Place groups followed by one trailing "add home" row. Groups are reordered by the drag handle,
 * and the delete button sits inside the swipe layout.
 */
public class HomeSettingListAdapter extends RecyclerView.Adapter<HomeSettingListAdapter.ViewHolder> implements SimpleItemTouchHelperCallback.ItemTouchHelperAdapter {

    ArrayList<PlaceGroup> list;
    Context mContext;
    AQuery aq;
    boolean isDragging = false;

    /**
     * Rebinds every row so arrows and drag handles swap visibility, and row clicks are ignored
     * while dragging.
     */
    public void setIsDragging(boolean _isDragging) {
        isDragging = _isDragging;
        notifyDataSetChanged();
    }

    private OnStartDragListener mDragStartListener;

    @Override
    public int getItemCount() {
        // one extra row at the end for the "add home" button
        return (list == null ? 1 : list.size() + 1);
    }

    public HomeSettingListAdapter(Context context, ArrayList<PlaceGroup> _list, OnStartDragListener dragListener) {
        super();
        // With stable ids, getItemId must return the same value for a group wherever it moves; see
        // getItemId.
        setHasStableIds(true);
        mDragStartListener = dragListener;
        list = _list;
        mContext = context;
        aq = new AQuery(mContext);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Position list.size() is the trailing add row, which has no PlaceGroup behind it.
        if (position == list.size()) {
            holder.addBtn.setVisibility(View.VISIBLE);
            if (holder.arrow != null)
                holder.arrow.setVisibility(View.GONE);
            if (holder.drag_handle != null)
                holder.drag_handle.setVisibility(View.GONE);
            holder.home_name.setVisibility(View.GONE);

            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isDragging) {
                        Intent intent = new Intent(mContext, AddHomeActivity.class);
                        intent.putExtra("isEdit", false);
                        mContext.startActivity(intent);
                    }
                }
            });
            // The add row cannot be swiped, so it never reveals a delete button.
            holder.swipeLayout.setSwipeEnabled(false);
        } else {
            holder.addBtn.setVisibility(View.GONE);
            holder.swipeLayout.setSwipeEnabled(true);
            if (holder.arrow != null)
                holder.arrow.setVisibility(isDragging ? View.GONE : View.VISIBLE);
            if (holder.drag_handle != null)
                holder.drag_handle.setVisibility(isDragging ? View.VISIBLE : View.GONE);
            holder.home_name.setVisibility(View.VISIBLE);
            holder.home_name.setText(list.get(position).getName());

            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int position = holder.getLayoutPosition();
                    if (!isDragging && position != RecyclerView.NO_POSITION) {
                        Intent intent = new Intent(mContext, AddHomeActivity.class);
                        // Edit mode sends the group id, read from the position the row is shown at
                        // when tapped (a drag moves rows without binding them again).
                        intent.putExtra("isEdit", true);
                        intent.putExtra("groupID", list.get(position).getId());
                        mContext.startActivity(intent);
                    }
                }
            });

            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row's position is the one it is shown at when tapped, since a drag moves
                    // rows without binding them again. The row is removed only after the dialog
                    // reports the delete; the refresh that follows rebinds every row.
                    final int position = holder.getLayoutPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    DeleteDialog deleteDialog = new DeleteDialog(mContext, aq, list.get(position).getId(), list.get(position).getName(), DeleteDialog.DELETE_TYPE.PlaceGroup, new DeleteDialog.DialogInterface() {
                        @Override
                        public void onDelete() {
                            list.remove(position);
                            notifyDataSetChanged();
                        }
                    });
                    deleteDialog.show();
                }
            });

            // Dragging starts on touch-down on the handle. Returning false leaves the event to any
            // other handlers.
            holder.drag_handle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    Log.v("onStartDrag", "onTouch");
                    if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
                        Log.v("onStartDrag", "onStartDrag");
                        mDragStartListener.onStartDrag(holder);
                    }
                    return false;
                }
            });

        }

    }

    @Override
    public HomeSettingListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        LayoutInflater li = LayoutInflater.from(context);

        View v = li.inflate(R.layout.bubble_homesetting_listitem_cell, viewGroup, false);

        return new ViewHolder(v);
    }

    /**
     * Removes only the local list entry and its row.
     */
    @Override
    public void onItemDismiss(int position) {
        list.remove(position);
        notifyItemRemoved(position);
    }

    public interface ItemTouchHelperViewHolder {

        /**
         * Called when the move or swipe has completed, and the active item
         * state should be cleared.
         */
        void onItemClear();

        /**
         * Called when an item starts being moved or swiped.
         * Implementations should update the item view to indicate it's active state.
         */
        void onItemSelected();
    }

    /**
     * Moves by adjacent swaps so the items in between shift one place. E.g. from 1 to 3 on
     * [A,B,C,D] swaps (1,2) then (2,3), giving [A,C,D,B]. A target at or past list.size() (the add
     * row) is refused, so the list and the rows stay as they are.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (toPosition < list.size())
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(list, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(list, i, i - 1);
                }
            }
        else
            return false;
        notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    /**
     * Group ids must be at least 8 characters, and their last 8 must be hex and unique among
     * groups. Eight hex digits top out at 0xFFFFFFFF (4294967295), which fits a long. The add row
     * gets id 0.
     */
    @Override
    public long getItemId(int position) {
        // stable id taken from the last 8 hex digits of the group id
        return (position < list.size() ? Long.parseLong((list.get(position).getId().substring(list.get(position).getId().length() - 8, list.get(position).getId().length())), 16) : 0);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        LinearLayout linearLayout;
        TextView home_name;
        ImageView arrow;
        ImageView addBtn;
        ImageView drag_handle;
        ImageView delete;
        SwipeLayout swipeLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            home_name = (TextView) itemView.findViewById(R.id.homeSetting_listitem_home_name);
            addBtn = (ImageView) itemView.findViewById(R.id.homeSetting_listitem_add);
            arrow = (ImageView) itemView.findViewById(R.id.home_setting_arrow);
            linearLayout = (LinearLayout) itemView.findViewById(R.id.homeSetting_listitem_itemView);
            drag_handle = (ImageView) itemView.findViewById(R.id.drag_handle);
            delete = (ImageView) itemView.findViewById(R.id.home_setting_listitem_delete);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.home_setting_listitem_swipe_layout);

        }


        /**
         * Picking up or dropping an item changes nothing in the view.
         */
        @Override
        public void onItemClear() {
        }

        @Override
        public void onItemSelected() {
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
