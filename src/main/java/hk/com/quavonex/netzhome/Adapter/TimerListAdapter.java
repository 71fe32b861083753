/*
 * Lists a device's timers. Each row shows its number, the start and end time in 12-hour form,
 * weekday letters coloured by the low seven bits of dayFlag, and an on/off switch image. The
 * caller must set the public device field before rows are built: getView reads its type when
 * inflating, and row taps read its id. Tapping the switch flips bit 0x80 of dayFlag and sends the
 * timers through the device-type method. Tapping the row opens a TimerFragment with that timer's
 * index and times.
 */
package hk.com.quavonex.netzhome.Adapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import hk.com.quavonex.netzhome.Fragment.TimerFragment;
import hk.com.quavonex.netzhome.Model.NexusDevice;
import hk.com.quavonex.netzhome.Model.NexusWLDevice;
import hk.com.quavonex.netzhome.Model.NexusWPDevice;
import hk.com.quavonex.netzhome.R;

import java.util.ArrayList;

public class TimerListAdapter extends ArrayAdapter<NexusWPDevice.Timer> {

    /**
     * Set by the caller; subID is passed to setTimers for sockets and lights.
     */
    public NexusDevice device;
    public int subID;
    private ArrayList<NexusWPDevice.Timer> timers;
    /**
     * Picked from the device type when a row is first inflated; all rows share them.
     */
    private int buttonOnResID;
    private int buttonOffResID;
    Context context;

    /**
     * The same list is kept as timers so rows and clicks can index it by position.
     */
    public TimerListAdapter(Context context, int resource, ArrayList objects) {
        super(context, resource, objects);

        this.timers = objects;
        this.context = context;
    }

    private class ViewHolder {
        TextView timerID;
        TextView timerDetail;
        TextView timerDesctiption;
        ImageView btnSwitch;
        LinearLayout linearLayout;
    }


    @Override

    @NonNull
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;

        if ( convertView == null ) {
            // If there's no view to re-use, inflate a brand new view for row
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.timer_cell, parent, false);

            // Create a holder of all the child views for this particular view type
            holder = new ViewHolder();

            // Find all the child views and store them into the "holder" so we can get at them later.
            holder.timerID = (TextView)convertView.findViewById(R.id.lblTimerID);
            holder.timerDetail = (TextView)convertView.findViewById(R.id.lblDetail);
            holder.timerDesctiption = (TextView)convertView.findViewById(R.id.lblDesctiption);
            holder.btnSwitch = (ImageView)convertView.findViewById(R.id.btnSwitch);
            holder.linearLayout = (LinearLayout)convertView.findViewById(R.id.timer_cell_linearLayout);

            // Listeners are created once per inflated row. They read their timer or position from
            // view tags that updateCell sets on each bind, so a recycled row acts on the timer it
            // now shows.
            holder.btnSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleEnable((NexusWPDevice.Timer) v.getTag());
                }
            });

            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // SubID is the timer's list index as a string, and the times are passed as
                    // debugString output.
                    int position = (Integer) v.getTag();
                    Log.v("time","hi" + Integer.toString(position));
                    FragmentManager fragmentManager = ((Activity)getContext()).getFragmentManager();
                    Fragment newFragment = new TimerFragment();
                    Bundle args= new Bundle();
                    args.putString("DEVICEID",device.id);
                    args.putString("SubID", Integer.toString(position));
                    args.putString("start_time",timers.get(position).start.debugString());
                    args.putString("end_time",timers.get(position).end.debugString());
                    newFragment.setArguments(args);
                    // The fragment is added over device_detail_background rather than replacing
                    // it, and going on the back stack lets Back close it.
                    fragmentManager.beginTransaction().add(R.id.device_detail_background, newFragment).addToBackStack(null).commit();
                }
            });


            // Set the View's Tag to the "holder"
            convertView.setTag(holder);

            // Runs only when a row is inflated; device types not listed leave both image ids
            // unchanged.
            switch (device.deviceType){

                case DeviceSensor: {
                    buttonOnResID =  R.drawable.cross_on;
                    buttonOffResID =  R.drawable.cross_off;
                }break;
                case DeviceSocket: {
                    buttonOnResID =  R.drawable.tick;
                    buttonOffResID =  R.drawable.cross;
                }break;
                case DeviceLight: {
                    buttonOnResID = R.drawable.tick;
                    buttonOffResID =  R.drawable.cross;
                }break;
            }
        }
        else {
            // Get the "Holder with all the views
            holder = (ViewHolder)convertView.getTag();
        }

        // Update the sub View of the cell reaching each sub-view from the holder and
        // using its reference instead of using findViewById

        ViewGroup.LayoutParams params = convertView.getLayoutParams();
        // The row is 24.5% of the list's measured height: 800 px gives 196 px. Before the list is
        // measured the result is 0 and the layout's own height is kept.
        int height = (int) (parent.getMeasuredHeight()*0.245f);
        if(height !=0) {
            params.height = height;
            convertView.setLayoutParams(params);
        }

        updateCell(holder, position);


        return convertView;
    }

    private void updateCell(final ViewHolder holder, final int position) {


        NexusWPDevice.Timer t = timers.get(position);

        // Bit i marks weekday[i], with Sunday as bit 0; the top bit is masked off. For example,
        // 0x83 gives 0x03, so Sun and Mon get the active colour.
        byte flag = (byte)(t.dayFlag & 0x7f);

        String detail = "";

        String[] weekday = new String[] {
                getContext().getResources().getString(R.string.weekdays_sun_1digit),
                getContext().getResources().getString(R.string.weekdays_mon_1digit),
                getContext().getResources().getString(R.string.weekdays_tue_1digit),
                getContext().getResources().getString(R.string.weekdays_wed_1digit),
                getContext().getResources().getString(R.string.weekdays_thu_1digit),
                getContext().getResources().getString(R.string.weekdays_fri_1digit),
                getContext().getResources().getString(R.string.weekdays_sat_1digit)};
        for (int i = 0; i < 7; i++) {



            if (((flag >> i) & 0x01) == 0x01) {

                int itemColor = getContext().getResources().getColor(R.color.detail_activity_dayflag_colorActive);
                // The colour int is masked to its RGB part and written as six hex digits for the
                // font tag, so 0xFF4CAF50 becomes "#4CAF50".
                detail += "<font color=" + String.format("#%06X", 0xFFFFFF & itemColor) + ">"+weekday[i]+"</font> ";
            }
            else{

                int itemColor = getContext().getResources().getColor(R.color.detail_activity_dayflag_colorInactive);
                detail += "<font color=" + String.format("#%06X", 0xFFFFFF & itemColor) + ">"+weekday[i]+"</font> ";
            }
        }

        // Row numbers start at 1.
        holder.timerID.setText(String.format("%d.", position+1));

        // Strings containing "-" are left as they are. Otherwise the first two characters are read
        // as the hour: 00 becomes 12 AM, 12 becomes 12 PM, above 12 uses hour % 12 with PM, and
        // below 12 drops the leading zero with AM. So "17:30" becomes "5:30 PM" and "09:05"
        // becomes "9:05 AM".
        String start_time = t.start.debugString();
        if(!start_time.contains("-")) {
            switch (Integer.parseInt(start_time.substring(0, 2))) {
                case 0:
                    start_time = "12" + start_time.substring(2) + " AM";
                    break;
                case 12:
                    start_time = "12" + start_time.substring(2) + " PM";
                    break;
                default:
                    if (Integer.parseInt(start_time.substring(0, 2)) > 12) {
                        start_time = (Integer.parseInt(start_time.substring(0, 2)) % 12) + start_time.substring(2) + " PM";
                    } else {
                        start_time = Integer.parseInt(start_time.substring(0, 2)) + start_time.substring(2) + " AM";
                    }
                    break;
            }
        }
        // Same 12-hour conversion as the start time.
        String end_time = t.end.debugString();
        if(!end_time.contains("-")) {
            switch (Integer.parseInt(end_time.substring(0, 2))) {
                case 0:
                    end_time = "12" + end_time.substring(2) + " AM";
                    break;
                case 12:
                    end_time = "12" + end_time.substring(2) + " PM";
                    break;
                default:
                    if (Integer.parseInt(end_time.substring(0, 2)) > 12) {
                        end_time = (Integer.parseInt(end_time.substring(0, 2)) % 12) + end_time.substring(2) + " PM";
                    } else {
                        end_time = Integer.parseInt(end_time.substring(0, 2)) + end_time.substring(2) + " AM";
                    }
                    break;
            }
        }
        holder.timerDetail.setText(String.format("%s - %s", start_time, end_time));
        // fromHtml turns the font tags into coloured spans.
        holder.timerDesctiption.setText(Html.fromHtml(detail));

        // An enabled timer gets the on image tinted with the accent colour. A disabled one gets
        // the off image with its tint cleared, since the view may still carry the previous row's
        // tint.
        holder.btnSwitch.setImageResource(t.getIsEnable()? buttonOnResID : buttonOffResID);

        if(t.getIsEnable()){

             holder.btnSwitch.setColorFilter(ContextCompat.getColor(context, R.color.accent));

        }else{
             holder.btnSwitch.setColorFilter(null);
        }
        // The tags are refreshed on every bind so the listeners created in getView act on this
        // row's timer.
        holder.btnSwitch.setTag(t);
        holder.linearLayout.setTag(position);

        notifyDataSetChanged();
    }


    /**
     * Keeps the day bits and flips the top bit against getIsEnable: 0x83 becomes 0x03 when
     * getIsEnable is true, and 0x03 becomes 0x83 when it is false.
     */
    private void toggleEnable(NexusWPDevice.Timer t) {

        byte enableBit = (byte)(t.getIsEnable()? 0x00 : 0x80);
        t.dayFlag = (byte)( (t.dayFlag & 0x7f) | enableBit);

        // Sensors send through setScheduler. Sockets and lights are cast to their own device class
        // and send with subID, and the cast throws if device is not that class.
        switch (device.deviceType){
            case DeviceSensor: {

                device.setScheduler(context,new AQuery(getContext()));

            }break;
            case DeviceSocket: {

                ((NexusWPDevice) device).setTimers(context,new AQuery(getContext()), subID);

            }break;
            case DeviceLight: {

                ((NexusWLDevice) device).setTimers(context,new AQuery(getContext()), subID);

            }break;

        }
        // Rebinds so the switch image shows the new state at once.
        notifyDataSetChanged();
    }


}
