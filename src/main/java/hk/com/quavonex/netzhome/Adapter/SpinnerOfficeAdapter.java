/*
 * Feeds an array of PlaceGroup entries to a spinner. The closed view and the drop-down rows use
 * one layout, built by getDropDownView. A tick marks the row whose position equals activeItem, and
 * an entry named "Home Setting" is shown in green while all others are shown in darker grey.
 */
package hk.com.quavonex.netzhome.Adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.quavonex.netzhome.Model.PlaceGroup;
import hk.com.quavonex.netzhome.R;

public class SpinnerOfficeAdapter extends ArrayAdapter<PlaceGroup> {

    private Context context;
    private PlaceGroup[] offices;
    /**
     * Position of the ticked row; it defaults to 0, the first entry.
     */
    public int activeItem = 0;

    public SpinnerOfficeAdapter(Context context, int resource, PlaceGroup[] objects) {
        super(context, resource, objects);

        this.context = context;
        this.offices = objects;
    }

    /**
     * Records the new active position; ticks on other rows are set by getDropDownView, which
     * compares each position with activeItem.
     */
    public void setActiveItem(View rowView, int position) {
        this.activeItem = position;
        ImageView tickImage = (ImageView) rowView.findViewById(R.id.spinnerImage);
        tickImage.setImageResource(R.drawable.tick);
        tickImage.setVisibility(View.INVISIBLE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            // The context must be an Activity, since it is cast to one to get an inflater.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(R.layout.spinner_dropdown_item_office, parent, false);
        }

        PlaceGroup office = offices[position];

        ImageView tickImage = (ImageView) rowView.findViewById(R.id.spinnerImage);
        // The tick image and its visibility are set on every bind because rows are recycled.
        tickImage.setImageResource(R.drawable.tick);
        if (position == activeItem) {
            tickImage.setVisibility(View.VISIBLE);
        }
        else{
            tickImage.setVisibility(View.INVISIBLE);
        }

        TextView textViewName = (TextView) rowView.findViewById(R.id.spinnerText);
        textViewName.setText(office.getName());
        // An exact, case-sensitive match on the entry's name.
        if(office.getName().equals("Home Setting")){
            textViewName.setTextColor(Color.GREEN);
        } else {
            textViewName.setTextColor(context.getResources().getColor(R.color.darkerGrey));
        }

        return rowView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner reuses the drop-down row, so it also shows the tick when the selected
        // entry is the active one.
        return getDropDownView(position, convertView, parent);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }


    @Override
    public PlaceGroup getItem(int position) {
        return super.getItem(position);
    }
}
