package hk.com.quavonex.netzhome.Adapter;

import android.content.Context;
import android.support.annotation.NonNull;

import hk.com.quavonex.netzhome.R;

import java.util.ArrayList;

/**
 * Rows of a device's alert modes for the mode bubble, as MasterModeAdapter draws them, in the
 * bubble's own row layout.
 */
public class AlarmModeAdapter extends MasterModeAdapter {

    public AlarmModeAdapter(@NonNull Context context, int _resource, @NonNull ArrayList<String> _modes, int _activatedItem) {
        super(context, _resource, _modes, _activatedItem);
        textId = R.id.bubble_listitem_text;
        tickId = R.id.bubble_listitem_tick;
    }
}
