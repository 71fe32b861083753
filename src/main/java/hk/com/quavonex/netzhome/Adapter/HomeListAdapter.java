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

import hk.com.quavonex.netzhome.Model.PlaceGroup;
import hk.com.quavonex.netzhome.R;

import java.util.ArrayList;

/**
 * Homes for the home picker, followed by one trailing "home settings" row at position
 * list.size(). The home at activatedItem is ticked. The list is kept by reference, so the
 * caller's changes show after notifyDataSetChanged.
 */
public class HomeListAdapter extends ArrayAdapter<PlaceGroup> {

    private Context mContext;
    private int resource;
    private ArrayList<PlaceGroup> list;
    private int activatedItem;

    private class ViewHolder {
        TextView name;
        ImageView tick;
    }

    public HomeListAdapter(@NonNull Context context, int _resource, ArrayList<PlaceGroup> _list, int _activatedItem) {
        super(context, _resource);

        mContext = context;
        resource = _resource;
        list = _list;
        activatedItem = _activatedItem;
    }

    public void setActivedItem(int _activatedItem) {
        activatedItem = _activatedItem;
    }

    @Override
    public int getCount() {
        // one extra row at the end for the "home settings" row
        return (list == null ? 1 : list.size() + 1);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        if (vi == null) {
            vi = LayoutInflater.from(mContext).inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) vi.findViewById(R.id.homelist_listitem_text);
            holder.tick = (ImageView) vi.findViewById(R.id.homelist_listitem_tick);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // Every field is set on both branches, because convertView may be a recycled row of the
        // other kind.
        if (list == null || position == list.size()) {
            holder.name.setText(R.string.homeList_home_setting);
            holder.name.setTextColor(ContextCompat.getColor(mContext, R.color.accent));
            holder.tick.setVisibility(View.INVISIBLE);
        } else {
            holder.name.setText(list.get(position).getName());
            holder.name.setTextColor(ContextCompat.getColor(mContext, R.color.darkerGrey));
            holder.tick.setVisibility(position == activatedItem ? View.VISIBLE : View.INVISIBLE);
        }

        return vi;
    }
}
