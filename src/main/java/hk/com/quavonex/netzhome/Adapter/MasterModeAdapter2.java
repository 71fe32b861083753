package hk.com.quavonex.netzhome.Adapter;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * Rows of the master alert modes for the mode setting screen, as MasterModeAdapter draws them;
 * the ticked row can be moved.
 */
public class MasterModeAdapter2 extends MasterModeAdapter {

    public MasterModeAdapter2(@NonNull Context context, int _resource, @NonNull ArrayList<String> _items, int _activatedItem) {
        super(context, _resource, _items, _activatedItem);
    }

    /**
     * Only records the position. The caller redraws with notifyDataSetChanged.
     */
    public void setActivedItem(int _activatedItem) {
        activatedItem = _activatedItem;
    }
}
