/*
 * Each string in the list becomes one row, and at most one row carries the tick. Every row keeps
 * its text and tick views in a holder on its tag, so a recycled row skips the view lookups.
 * activatedItem, textId and tickId are protected so subclasses can change them: MasterModeAdapter2
 * moves the tick, and a caller then redraws. The list is kept by reference, so changes the caller
 * makes show after notifyDataSetChanged.
 */
package hk.com.quavonex.netzhome.Adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.quavonex.netzhome.R;

import java.util.ArrayList;

/**
 * Rows of the master alert modes for the notification bubble: each string of items, with a tick on
 * the row at activatedItem.
 */
public class MasterModeAdapter extends ArrayAdapter<String> {

    private Context mContext;
    private int resource;
    private ArrayList<String> items;
    /**
     * The value is not checked against the list size, so a value such as -1 ticks no row.
     */
    protected int activatedItem;
    /** The row layout's text and tick views. */
    protected int textId = R.id.notification_listitem_text, tickId = R.id.notification_listitem_tick;

    private class ViewHolder {
        TextView textView;
        ImageView tick;
    }

    public MasterModeAdapter(@NonNull Context context, int _resource, @NonNull ArrayList<String> _items, int _activatedItem) {
        // The list goes to the superclass, so its getCount returns items.size().
        super(context, _resource, _items);

        mContext = context;
        resource = _resource;
        items = _items;
        activatedItem = _activatedItem;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        // A holder is built only when a row is first inflated; a recycled row reuses the holder on
        // its tag.
        if (vi == null) {
            vi = LayoutInflater.from(mContext).inflate(resource, parent, false);
            holder = new ViewHolder();
            // The ids are read only at inflation, so changing them affects only rows inflated
            // afterwards.
            holder.textView = (TextView) vi.findViewById(textId);
            holder.tick = (ImageView) vi.findViewById(tickId);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        holder.textView.setText(items.get(position));
        // highlight the active mode
        if (position == activatedItem) {
            holder.textView.setTextColor(ContextCompat.getColor(mContext, R.color.accent));
            holder.tick.setVisibility(View.VISIBLE);
        } else {
            holder.textView.setTextColor(ContextCompat.getColor(mContext, R.color.darkerGrey));
            holder.tick.setVisibility(View.INVISIBLE);
        }

        return vi;
    }
}
