/*
 * Shows a list of rooms as grid rows and switches them between three modes. In normal mode,
 * tapping a room opens RoomDetailActivity with the room's id. In editing mode a drag handle
 * appears, and pressing it asks the OnStartDragListener to start a drag. In deleting mode, tapping
 * a room toggles its selection tick. setEdit, setDelete and normalMode set the two mode flags,
 * never both true after any of these calls, and rebind every row. onItemMove and onItemDismiss
 * reorder or remove entries in the same list the caller passed in and getRooms returns, and
 * getSelectedRooms reads the ticks back as room ids.
 */
package hk.com.quavonex.netzhome.Adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import hk.com.quavonex.netzhome.Activity.RoomDetailActivity;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.Model.PlaceGroupRoom;
import hk.com.quavonex.netzhome.R;

import java.util.ArrayList;
import java.util.Collections;

public class RoomListAdapter extends RecyclerView.Adapter<RoomListAdapter.ViewHolder> implements SimpleItemTouchHelperCallback.ItemTouchHelperAdapter{
    private Context mContext;
    private static int imageWidth;
    private static int imageHeight;
    /**
     * Holds the caller's list by reference; if it is null, getItemCount reports zero rows.
     */
    private ArrayList<PlaceGroupRoom> Rooms ;
    /**
     * Together with isDeleting this picks the row mode that onBindViewHolder reads to show the
     * handle or the tick and to decide what a tap does.
     */
    private boolean isEditing;
    private boolean isDeleting;
    private OnStartDragListener mDragStartListener;
    PlaceGroupRoom room = null;
    /**
     * Holds the four views of one row; onItemSelected paints the active row light grey until
     * onItemClear resets it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        private ImageView Thumbnail;
        private ImageView drag;
        private TextView Title;
        private ImageView tick;


        public ViewHolder(View itemView) {
            super(itemView);
            Thumbnail = (ImageView) itemView.findViewById(R.id.room_lisitem_thumbnail);
            drag = (ImageView)itemView.findViewById(R.id.room_listitem_drag);
            Title = (TextView) itemView.findViewById(R.id.room_lisitem_title);
            tick = (ImageView) itemView.findViewById(R.id.room_listitem_tick);

            // Starts with the thumbnail and title shown and the drag handle and tick hidden;
            // onBindViewHolder then sets the handle and tick for the current mode.
            Thumbnail.setVisibility(View.VISIBLE);
            Title.setVisibility(View.VISIBLE);
            drag.setVisibility(View.GONE);
            tick.setVisibility(View.GONE);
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
    @Override
    public void onItemDismiss(int position) {
        // Removes the entry from the list before notifying, so getItemCount already reflects the
        // removal when notifyItemRemoved is delivered.
        Rooms.remove(position);
        notifyItemRemoved(position);
    }
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Moves the item by adjacent swaps so the rows in between shift by one: moving from 1 to 3
        // swaps (1,2) then (2,3), leaving the old items 2 and 3 at 1 and 2; moving from 3 to 1
        // swaps (3,2) then (2,1).
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(Rooms, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(Rooms, i, i - 1);
            }
        }

        Log.v("toPosition", toPosition + "");
        notifyItemMoved(fromPosition,toPosition);
        return true;
    }
    public RoomListAdapter(Context context, ArrayList<PlaceGroupRoom> _rooms,OnStartDragListener startDragListener) {
        this.setHasStableIds(true);
        Rooms = new ArrayList<PlaceGroupRoom>();
        Rooms = _rooms;
        mContext = context;
        mDragStartListener = startDragListener;
    }
    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return (null == Rooms ? 0 : Rooms.size());
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)  {
        // inflate room thumbnail image
        Context context = viewGroup.getContext();
        View v = LayoutInflater.from(context)
                .inflate(R.layout.room_listitem_grid, viewGroup, false);
        // each item takes 14% of the screen height
        float deviceHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        int imageHeight = (int)(deviceHeight*0.14f);
        v.getLayoutParams().height = imageHeight;

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        // Any exception while binding is caught below and only printed, so the row keeps whatever
        // was set before the failure.
        try {
            room = Rooms.get(position);
            viewHolder.Title.setText(room.getName());
            viewHolder.itemView.setOnClickListener(new   View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In editing mode a tap does nothing. In deleting mode it flips the room's
                    // selection and rebinds every row so the tick image updates. Otherwise it
                    // opens RoomDetailActivity with the room id under the extra key roomId.
                    if (isEditing)
                        return;
                    if (isDeleting) {
                        Log.v("click", position + "");
                        Rooms.get(position).setSelected(!Rooms.get(position).isSelected);
                        notifyDataSetChanged();
                        return;
                    }
                    else {
                        Log.v("click", position + "");

                        Intent intent = new Intent(mContext, RoomDetailActivity.class);
                        intent.putExtra("roomId", Rooms.get(position).getId());
                        mContext.startActivity(intent);
                    }
                }

            });
            if (isEditing)
                viewHolder.drag.setVisibility(View.VISIBLE);
            else
                viewHolder.drag.setVisibility(View.GONE);

            if (isDeleting) {
                viewHolder.tick.setVisibility(View.VISIBLE);
                // select_tick marks a selected room and select_blank an unselected one.
                viewHolder.tick.setImageResource(Rooms.get(position).isSelected ? R.drawable.select_tick : R.drawable.select_blank);
            }
            else
                viewHolder.tick.setVisibility(View.GONE);

            viewHolder.drag.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the initial press starts the drag; returning false leaves the touch
                    // event unconsumed.
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onStartDrag(viewHolder);
                    }
                    return false;
                }
            });
            int icon_id = 0;
            // A null type skips the icon lookup and the Glide call, leaving the thumbnail
            // untouched by this bind.
            if(room.getType()!= null) {
                // Maps the type code string to a drawable, for example "9" gives room_kitchen; any
                // code outside "0" to "15" falls back to room_babyroom, the same icon as "0".
                switch (room.getType()) {
                    case "0":
                        icon_id = R.drawable.room_babyroom;
                        break;
                    case "1":
                        icon_id = R.drawable.room_basement;
                        break;
                    case "2":
                        icon_id = R.drawable.room_bathroom;
                        break;
                    case "3":
                        icon_id = R.drawable.room_bedroom;
                        break;
                    case "4":
                        icon_id = R.drawable.room_bedroom2;
                        break;
                    case "5":
                        icon_id = R.drawable.room_entrance;
                        break;
                    case "6":
                        icon_id = R.drawable.room_garage;
                        break;
                    case "7":
                        icon_id = R.drawable.room_garden;
                        break;
                    case "8":
                        icon_id = R.drawable.room_gate;
                        break;
                    case "9":
                        icon_id = R.drawable.room_kitchen;
                        break;
                    case "10":
                        icon_id = R.drawable.room_laundry;
                        break;
                    case "11":
                        icon_id = R.drawable.room_livingroom;
                        break;
                    case "12":
                        icon_id = R.drawable.room_office;
                        break;
                    case "13":
                        icon_id = R.drawable.room_toilet;
                        break;
                    case "14":
                        icon_id = R.drawable.room_toilet_tab;
                        break;
                    case "15":
                        icon_id = R.drawable.room_tv_corner;
                        break;
                    default:
                        icon_id = R.drawable.room_babyroom;
                        break;
                }

                // The chosen icon is given to Glide as the placeholder for the thumbnail, scaled
                // with fitCenter.
                Glide.with(mContext).load("").fitCenter().placeholder(icon_id).into(viewHolder.Thumbnail);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void refresh()
    {
        // Rebinds all rows only outside editing mode; while editing the call has no effect.
        if (!isEditing)
            notifyDataSetChanged();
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
     * Turning deleting on or off always clears editing mode, then every row is rebound so the
     * ticks appear or disappear.
     */
    public void setDelete(boolean isDelete) {
        isDeleting = isDelete;
        isEditing = false;
        notifyDataSetChanged();
    }

    public void normalMode() {

        // The shared DeviceManager flags are cleared only when leaving editing or deleting mode,
        // not when the adapter is already in normal mode.
        if (isEditing || isDeleting)
            DeviceManager.getSharedManager().clearAllSharedFlag();

        isEditing = false;
        isDeleting = false;
        notifyDataSetChanged();
    }

    /**
     * Returns the held list itself, so it reflects any order left by onItemMove and any removals
     * by onItemDismiss.
     */
    public ArrayList<PlaceGroupRoom> getRooms() {
        return Rooms;
    }

    public ArrayList<String> getSelectedRooms() {

        // Collects the ids of rooms whose isSelected is set, in current list order; the result is
        // empty when no room is ticked.
        ArrayList<String> array = new ArrayList<>();

        for (PlaceGroupRoom r : Rooms) {
            if (r.isSelected)
                array.add(r.getId());
        }

        return array;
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
