/*
 * Shows a device's timers as list cells: each cell gives the timer's number, its start and end
 * times in 12-hour form, and seven weekday letters coloured by the low seven bits of dayFlag.
 * getView inflates a cell or reuses one through ViewHolder, sets its height from the parent, and
 * fills it in updateCell. The switch image keeps its Timer as a tag, so a tap on it reaches
 * toggleEnable. toggleEnable flips bit 7 of dayFlag and, for lights, sends the timers through
 * setTimers. A tap on the time text opens TimerFragment for that row. device must be set before
 * the first getView, because both inflation and the click handlers read it.
 */
package hk.com.quavonex.netzhome.Adapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import hk.com.quavonex.netzhome.Fragment.TimerFragment;
import hk.com.quavonex.netzhome.Model.NexusDevice;
import hk.com.quavonex.netzhome.Model.NexusWLDevice;
import hk.com.quavonex.netzhome.R;

import java.util.ArrayList;

/**
 * An array adapter that renders the timers of a device as list cells
 */
public class WLTimerListAdapter extends ArrayAdapter<NexusWLDevice.Timer> {

    /**
     * Icon for an enabled timer. It is set only when a cell is inflated for a DeviceLight, so for
     * any other type it stays 0.
     */
    private int buttonOnResID;
    /**
     * The same list handed to the superclass; updateCell and the detail click read it by position.
     */
    private ArrayList<NexusWLDevice.Timer> timers;
    Context context;
    /**
     * Sent unchanged to setTimers when a timer is toggled. The bundle for TimerFragment carries
     * the row position instead.
     */
    public int subID;
    public NexusDevice device;

    public WLTimerListAdapter(Context _context, int resource, ArrayList<NexusWLDevice.Timer> objects) {
        super(_context, resource, objects);
        timers = objects;
        context = _context;
    }

    /**
     * Fills one cell from the timer at position: it builds an HTML weekday string and turns both
     * times into 12-hour text.
     */
    private void updateCell(ViewHolder cellHolder, final int position) {
        final NexusWLDevice.Timer t = timers.get(position);

        // Bit 7 carries the enable state, so the mask leaves only the day bits. For example, 0x85
        // becomes 0x05, which lights Sun (bit 0) and Tue (bit 2).
        byte dayFlag = t.dayFlag;
        dayFlag &= 0x7F; // convert dayflag to SUN to SAT, bit 0 to bit 6
        String dayStr = "";
        String[] weekdayDirectStr = {getContext().getResources().getString(R.string.weekdays_sun_1digit),
                getContext().getResources().getString(R.string.weekdays_mon_1digit),
                getContext().getResources().getString(R.string.weekdays_tue_1digit),
                getContext().getResources().getString(R.string.weekdays_wed_1digit),
                getContext().getResources().getString(R.string.weekdays_thu_1digit),
                getContext().getResources().getString(R.string.weekdays_fri_1digit),
                getContext().getResources().getString(R.string.weekdays_sat_1digit)};
        for (int i = 0; i < 7; i += 1) {
            if ((dayFlag >> i & 1) == 1) {
                int activeColor = getContext().getResources().getColor(R.color.detail_activity_dayflag_colorActive);
                // The & 0xFFFFFF drops the alpha byte so the font tag gets a six-digit #RRGGBB
                // value; for example, 0xFF33AA00 is written as #33AA00. Each letter is followed by
                // a space.
                dayStr += "<font color=" + String.format("#%06X", 0xFFFFFF & activeColor) + ">" + weekdayDirectStr[i] + "</font>" + " ";
            } else {
                int inactiveColor = getContext().getResources().getColor(R.color.detail_activity_dayflag_colorInactive);
                dayStr += "<font color=" + String.format("#%06X", 0xFFFFFF & inactiveColor) + ">" + weekdayDirectStr[i] + "</font>" + " ";
            }
        }
        // Rows are numbered from 1, so position 0 shows "1.".
        cellHolder.timerID.setText(String.format("%d.", position + 1));

        // A value containing "-" is shown as it is. Otherwise the first two characters are read as
        // the hour and the rest is kept: "13:30" gives "1:30 PM", "00:15" gives "12:15 AM",
        // "12:00" gives "12:00 PM" and "09:00" gives "9:00 AM".
        String start_time = t.start.debugString();
        if (!start_time.contains("-")) {
            switch (Integer.parseInt(start_time.substring(0, 2))) {
                case 00:
                    start_time = "12" + start_time.substring(2) + " AM";
                    break;
                case 12:
                    start_time = "12" + start_time.substring(2) + " PM";
                    break;
                default:
                    if (Integer.parseInt(start_time.substring(0, 2)) > 12) {
                        start_time = (Integer.parseInt(start_time.substring(0, 2)) % 12) + start_time.substring(2) + " PM";
                    } else {
                        start_time = (Integer.parseInt(start_time.substring(0, 2))) + start_time.substring(2) + " AM";
                    }
                    break;
            }
        }
        // The end time follows the same rules as the start time.
        String end_time = t.end.debugString();
        if (!end_time.contains("-")) {
            switch (Integer.parseInt(end_time.substring(0, 2))) {
                case 00:
                    end_time = "12" + end_time.substring(2) + " AM";
                    break;
                case 12:
                    end_time = "12" + end_time.substring(2) + " PM";
                    break;
                default:
                    if (Integer.parseInt(end_time.substring(0, 2)) > 12) {
                        end_time = (Integer.parseInt(end_time.substring(0, 2)) % 12) + end_time.substring(2) + " PM";
                    } else {
                        end_time = (Integer.parseInt(end_time.substring(0, 2))) + end_time.substring(2) + " AM";
                    }
                    break;
            }
        }
        cellHolder.timerDetail.setText(String.format("%s - %s", start_time, end_time));
        // Html.fromHtml turns the font tags into coloured spans.
        cellHolder.timerDesctiption.setText(Html.fromHtml(dayStr));

        cellHolder.btnSwitch.setImageResource(t.getIsEnable() ? buttonOnResID : R.drawable.cross);
        // Cells are recycled, so the tags are set again on every bind. The listeners, attached
        // once when the cell is inflated, then read the current row's timer and position.
        cellHolder.btnSwitch.setTag(t);
        cellHolder.timerDetail.setTag(position);
        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        View cell = convertView;
        ViewHolder cellHolder;
        if (cell == null) {
            cell = LayoutInflater.from(getContext()).inflate(R.layout.timer_cell, parent, false);
            cellHolder = new ViewHolder();
            cellHolder.timerID = (TextView) cell.findViewById(R.id.lblTimerID);
            cellHolder.timerDetail = (TextView) cell.findViewById(R.id.lblDetail);
            cellHolder.timerDesctiption = (TextView) cell.findViewById(R.id.lblDesctiption);
            cellHolder.btnSwitch = (ImageView) cell.findViewById(R.id.btnSwitch);

            cellHolder.btnSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleEnable((NexusWLDevice.Timer) v.getTag());
                }
            });

            cellHolder.timerDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    Log.v("time", "hi" + Integer.toString(position));
                    // This cast requires that the adapter was built with an Activity context.
                    FragmentManager fm = ((Activity) getContext()).getFragmentManager();

                    Fragment timerFragment = new TimerFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("DEVICEID", device.id);
                    // The "SubID" entry is the row position as a string, not the subID field.
                    bundle.putString("SubID", Integer.toString(position));
                    bundle.putString("start_time", timers.get(position).start.debugString());
                    bundle.putString("end_time", timers.get(position).end.debugString());
                    timerFragment.setArguments(bundle);
                    // The fragment is added over device_detail_background and put on the back
                    // stack, so Back removes it.
                    fm.beginTransaction().add(R.id.device_detail_background, timerFragment).addToBackStack(TimerFragment.class.toString()).commit();
                }
            });

            cell.setTag(cellHolder);

            // Only DeviceLight picks an on-icon. The switch is empty for its other values.
            switch (device.deviceType) {
                case DeviceLight:
                    buttonOnResID = R.drawable.tick;
                    break;
            }

        } else {
            cellHolder = (ViewHolder) convertView.getTag();
        }

        ViewGroup.LayoutParams params = cell.getLayoutParams();
        // A cell takes 24% of the parent's measured height: a 1000 px list gives 240 px cells.
        // Before the parent has been measured the result is 0, and the layout params are left as
        // inflated.
        int cellHeight = (int) ((parent.getMeasuredHeight()) * 0.24f);
        if (cellHeight != 0) {
            params.height = cellHeight;
            cell.setLayoutParams(params);
        }
        updateCell(cellHolder, position);
        return cell;
    }

    private void toggleEnable(NexusWLDevice.Timer t) {
        // The enable bit is flipped and the day bits kept. An enabled 0x85 becomes 0x05, and a
        // disabled 0x05 becomes 0x85. The Timer object is changed in place.
        byte dayFlag = t.getIsEnable() ? (byte) 0x00 : (byte) 0x80;
        dayFlag |= t.dayFlag & 0x7F; // the upper bit in dayflag holds the enable state
        t.dayFlag = dayFlag;

        // update server
        switch (device.deviceType) {
            // Only lights send the change to the server. For other types the change stays local.
            case DeviceLight:
                ((NexusWLDevice) device).setTimers(context, new AQuery(getContext()), subID);
                break;
        }
        // Redraws the rows so the switch icon matches the new state.
        notifyDataSetChanged();
    }

    /**
     * Caches the cell's views so a recycled cell is not searched again with findViewById.
     */
    private class ViewHolder {
        TextView timerID;
        TextView timerDetail;
        TextView timerDesctiption;
        ImageView btnSwitch;
    }

}
