/*
 * Shows a device's timers as rows, each with a 1-based number, the start and end times, weekday
 * letters coloured by the day bits, and a switch image for the enable bit. Tapping the switch
 * flips that timer's top bit in place and redraws the list. Tapping the times opens TimerFragment
 * for that timer inside the hosting activity. The device field must be set before the first row is
 * inflated, and the context must be an Activity.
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

import hk.com.quavonex.netzhome.Fragment.TimerFragment;
import hk.com.quavonex.netzhome.Model.NexusDevice;
import hk.com.quavonex.netzhome.Model.NexusWPDevice;
import hk.com.quavonex.netzhome.R;

import java.util.ArrayList;

public class LightTimerListAdapter extends ArrayAdapter<NexusWPDevice.Timer> {

	/**
	 * Set by the caller and read both when a row is inflated and when the times are tapped.
	 */
	public NexusDevice device;
	/**
	 * Set to the "on" drawable only for DeviceLight, and only when a row is inflated. Other device
	 * types leave it at 0.
	 */
	private int buttonOnResID;
	private ArrayList<NexusWPDevice.Timer> timers;
	public int subID;

	private class ViewHolder {
		TextView timerID;
		TextView timerDetail;
		TextView timerDesctiption;
		ImageView btnSwitch;
	}

	public LightTimerListAdapter(@NonNull Context context, int resource, @NonNull ArrayList<NexusWPDevice.Timer> objects) {

		super(context, resource, objects);
		timers = objects;
	}

	private void updateCell(ViewHolder holder, int position) {

        NexusWPDevice.Timer t = timers.get(position);

        Byte dayFlag = t.dayFlag;

        // lower 7 bits are the weekdays, the top bit is the enable flag
        dayFlag = (byte) (dayFlag & 0x7f);

        String dayLabel = "";

        // Bit i lights days[i], starting from Sunday at bit 0. For example, a flag of 0x85 masks
        // to 0x05, which highlights the first S and the T at index 2 and greys the rest.
        String days[] = {"S", "M", "T", "W", "T", "F", "S"};

        for (int i = 0; i < 7; i++) {
            if ((dayFlag >> i & 0x01) == 1) {
                dayLabel += "<font color=#45bcbf>" + days[i] + "</font> ";
            } else {
                dayLabel += "<font color=#CCCCCC>" + days[i] + "</font> ";
            }
        }

        holder.timerID.setText(String.format("%d.", position + 1));
        holder.timerDetail.setText(String.format("%s - %s", t.start.debugString(), t.end.debugString()));
        holder.timerDesctiption.setText(Html.fromHtml(dayLabel));
        holder.btnSwitch.setImageResource(t.getIsEnable() ? buttonOnResID : R.drawable.timer_off);

        // The tags tell the listeners that were attached at inflation which timer and position a
        // recycled view now shows.
        holder.btnSwitch.setTag(t);
        holder.timerDetail.setTag(position);

        notifyDataSetChanged();

    }


	@NonNull
	@Override
	public View getView(final int position, View view, @NonNull final ViewGroup parent) {
		ViewHolder holder;

		if (view == null) {

			view = LayoutInflater.from(getContext()).inflate(R.layout.timer_cell, parent, false);
			holder = new ViewHolder();
			holder.timerID = (TextView) view.findViewById(R.id.lblTimerID);
			holder.timerDetail = (TextView) view.findViewById(R.id.lblDetail);
			holder.timerDesctiption = (TextView) view.findViewById(R.id.lblDesctiption);
			holder.btnSwitch = (ImageView) view.findViewById(R.id.btnSwitch);

			// Every row shares one switch listener, which finds its timer through the view's tag.
			holder.btnSwitch.setOnClickListener(timerOnOff);

			holder.timerDetail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int position = (Integer) view.getTag();
					Log.v("time", "hi" + Integer.toString(position));
					FragmentManager fm = ((Activity) getContext()).getFragmentManager();
					TimerFragment timerFragment = new TimerFragment();
					Bundle arguments = new Bundle();
					arguments.putString("DEVICEID", device.id);
                    // The timer's list position is passed as a string.
                    arguments.putString("SubID", Integer.toString(position));
					arguments.putString("start_time", timers.get(position).start.debugString());
					arguments.putString("end_time", timers.get(position).end.debugString());
					timerFragment.setArguments(arguments);

					// The fragment goes onto the back stack, so Back removes it and the list shows
					// again.
					fm.beginTransaction().add(R.id.device_detail_background, timerFragment).addToBackStack(null).commit();
				}
			});

			view.setTag(holder);

            switch (device.deviceType) {
                case DeviceLight:
                    buttonOnResID = R.drawable.timer_on;
                    break;
                default:
                    break;
            }

        } else {
            holder = (ViewHolder) view.getTag();
        }

		updateCell(holder, position);

        return view;
    }

	private void toggleEnable(NexusWPDevice.Timer timer) {

        // A timer that reports disabled gets 0x80 and an enabled one gets 0. The day bits are
        // kept, so 0x05 turns into 0x85 when the timer is enabled.
        byte enable = (byte) (!timer.getIsEnable() ? 0b10000000 : 0b00000000);

        timer.dayFlag = (byte) ((timer.dayFlag & 0x7f) | enable);

		switch (device.deviceType) {
			case DeviceLight:
				break;
			default:
				break;
		}

        // Redraws the rows so the switch image matches the new flag.
        notifyDataSetChanged();
    }

	private View.OnClickListener timerOnOff = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			NexusWPDevice.Timer t = (NexusWPDevice.Timer) view.getTag();
			toggleEnable(t);
		}
	};
}
