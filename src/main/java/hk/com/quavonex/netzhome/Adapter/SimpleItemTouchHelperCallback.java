package hk.com.quavonex.netzhome.Adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Routes ItemTouchHelper moves to the adapter. Drags start only from the rows' handles through
 * ItemTouchHelper.startDrag, so long-press drag is off, and rows cannot be swiped away.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    /**
     * Grids can move an item in all four directions, lists only up and down. No swipe direction
     * is given.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        } else {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        }
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    /**
     * Each adapter declares its own ItemTouchHelperViewHolder, so the row being picked up is told
     * through whichever of them its holder implements.
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder != null) {
            if (viewHolder instanceof SceneListAdapter.ItemTouchHelperViewHolder) {
                ((SceneListAdapter.ItemTouchHelperViewHolder) viewHolder).onItemSelected();
            } else if (viewHolder instanceof RoomListAdapter.ItemTouchHelperViewHolder) {
                ((RoomListAdapter.ItemTouchHelperViewHolder) viewHolder).onItemSelected();
            } else if (viewHolder instanceof RulesListAdapter.ItemTouchHelperViewHolder) {
                ((RulesListAdapter.ItemTouchHelperViewHolder) viewHolder).onItemSelected();
            } else if (viewHolder instanceof RecyclerAdapter.ItemTouchHelperViewHolder) {
                ((RecyclerAdapter.ItemTouchHelperViewHolder) viewHolder).onItemSelected();
            } else if (viewHolder instanceof HomeSettingListAdapter.ItemTouchHelperViewHolder) {
                ((HomeSettingListAdapter.ItemTouchHelperViewHolder) viewHolder).onItemSelected();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof SceneListAdapter.ItemTouchHelperViewHolder) {
            ((SceneListAdapter.ItemTouchHelperViewHolder) viewHolder).onItemClear();
        } else if (viewHolder instanceof RoomListAdapter.ItemTouchHelperViewHolder) {
            ((RoomListAdapter.ItemTouchHelperViewHolder) viewHolder).onItemClear();
        } else if (viewHolder instanceof RulesListAdapter.ItemTouchHelperViewHolder) {
            ((RulesListAdapter.ItemTouchHelperViewHolder) viewHolder).onItemClear();
        } else if (viewHolder instanceof RecyclerAdapter.ItemTouchHelperViewHolder) {
            ((RecyclerAdapter.ItemTouchHelperViewHolder) viewHolder).onItemClear();
        } else if (viewHolder instanceof HomeSettingListAdapter.ItemTouchHelperViewHolder) {
            ((HomeSettingListAdapter.ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }
    }

    public interface ItemTouchHelperAdapter {

        /**
         * Called when an item has been dragged far enough to trigger a move. Called on every
         * move, not only when the drag ends.
         */
        boolean onItemMove(int fromPosition, int toPosition);

        /**
         * Called when an item has been dismissed by a swipe.
         */
        void onItemDismiss(int position);
    }
}
