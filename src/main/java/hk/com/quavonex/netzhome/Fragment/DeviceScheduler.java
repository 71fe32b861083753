/*
 * Shows a device's timers and a clock running in the device's own time zone, with a toggle for
 * daylight saving. On creation it looks up the device by the "deviceID" argument, asks the server
 * for the device's time zone, wires the views and starts a one-second loop that redraws the clock.
 * Timers are copied from the device model, by device type, into one shared list behind one of two
 * adapters; updateView repeats that setup when the host asks for a refresh. The clock reads
 * device.timezone and device.dst, which the two server callbacks change in place, so the display
 * follows them on its next tick.
 */
package hk.com.quavonex.netzhome.Fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import hk.com.quavonex.netzhome.Adapter.TimerListAdapter;
import hk.com.quavonex.netzhome.Adapter.WLTimerListAdapter;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.Model.NexusDevice;
import hk.com.quavonex.netzhome.Model.NexusWLDevice;
import hk.com.quavonex.netzhome.Model.NexusWPDevice;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.common.API_Resources;
import hk.com.quavonex.netzhome.utils.SPUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class DeviceScheduler extends DeviceSubScreenFragment {
    /**
     * Kept across onCreateView calls; only the views inside it are replaced on each inflate.
     */
    ViewHolder viewHolder;
    NexusDevice device;
    Context mContext;
    /**
     * Backing list for whichever adapter is in use; it is cleared and refilled in place so an
     * adapter built once keeps seeing the same object.
     */
    ArrayList list;
    AQuery aq;
    TimerListAdapter timerListAdapter;
    WLTimerListAdapter wlTimerListAdapter;
    /**
     * Raw zone string from the last successful check; it is also copied onto the device, which is
     * what the clock reads.
     */
    String timezone = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (viewHolder == null)
            viewHolder = new ViewHolder();
        viewHolder.view = inflater.inflate(R.layout.fragment_device_scheduler, container, false);
        mContext = getContext();
        aq = new AQuery(mContext);
        try {
            // Any failure from here on, such as missing arguments or an unknown id, is caught
            // below, and the inflated view is still returned without its wiring.
            device = DeviceManager.getSharedManager().getDeviceByID(getArguments().getString("deviceID"));
            // The reply comes later through checkTimezoneCallback; until then device.timezone may
            // be null and the clock label stays invisible.
            API_Resources.checkTimezoneSetting(aq, device.id, checkTimezoneCallback);

            if (viewHolder.view != null) {
                viewHolder.timerView = (ListView) viewHolder.view.findViewById(R.id.timer_listView);
                viewHolder.dst_time = (TextView) viewHolder.view.findViewById(R.id.dst_time);
                viewHolder.dst_button = (ImageView) viewHolder.view.findViewById(R.id.dst_button);
            }
            initViews();

            // Removing before posting leaves a single pending tick, so recreating or resuming the
            // fragment does not start parallel loops.
            AQUtility.removePost(setTimeRunnable);
            AQUtility.postDelayed(setTimeRunnable, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return viewHolder.view;
    }

    private void initViews() {
        try {
            // Looks the device up again so that a refresh works on the manager's current object
            // for this id.
            device = DeviceManager.getSharedManager().getDeviceByID(getArguments().getString("deviceID"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (device.deviceType) {
            case DeviceSensor:
                if (list == null)
                    list = new ArrayList<>();
                else
                    list.clear();
                // Sensors hold their timers directly in scheduler; sockets and lights hold them on
                // their first plug.
                list.addAll(device.scheduler);
                // The adapter is built once around list; later calls only refill list, and
                // updateView then notifies the adapter.
                if (timerListAdapter == null) {
                    timerListAdapter = new TimerListAdapter(mContext, R.id.timer_listView, list);
                    timerListAdapter.device = device;
                    timerListAdapter.subID = 0;
                }

                // A freshly inflated ListView has no adapter, so it is bound again after every
                // onCreateView, but a refresh does not rebind it.
                if (viewHolder.timerView != null && viewHolder.timerView.getAdapter() == null)
                    viewHolder.timerView.setAdapter(timerListAdapter);
                break;
            case DeviceSocket:
                if (list == null)
                    list = new ArrayList<>();
                else
                    list.clear();
                // Sockets are expected to have at least one plug here, since index 0 is read
                // directly.
                list.addAll(((NexusWPDevice) device).plugs.get(0).timers);
                if (timerListAdapter == null) {
                    timerListAdapter = new TimerListAdapter(mContext, R.id.timer_listView, list);
                    timerListAdapter.device = device;
                    timerListAdapter.subID = 0;
                }

                if (viewHolder.timerView != null && viewHolder.timerView.getAdapter() == null)
                    viewHolder.timerView.setAdapter(timerListAdapter);
                break;
            case DeviceLight:
                if (list == null)
                    list = new ArrayList<>();
                else
                    list.clear();
                // A light with no plugs leaves the list empty instead of reading plug 0.
                if (((NexusWLDevice) device).plugs.size() > 0)
                    list.addAll(((NexusWLDevice) device).plugs.get(0).timers);
                if (wlTimerListAdapter == null) {
                    wlTimerListAdapter = new WLTimerListAdapter(mContext, R.id.timer_listView, list);
                    wlTimerListAdapter.device = device;
                    wlTimerListAdapter.subID = 0;
                }
                if (viewHolder.timerView != null && viewHolder.timerView.getAdapter() == null)
                    viewHolder.timerView.setAdapter(wlTimerListAdapter);
                break;
            default:
                break;
        }

        if (viewHolder.dst_button != null) {
            viewHolder.dst_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setDSTRunnable.run();
                }
            });
            // The toggle's activated state mirrors device.dst, and setDSTRunnable reads it to
            // decide what to send.
            viewHolder.dst_button.setActivated(device.dst);
        }
        // Draws the clock at once instead of waiting a second for the first tick.
        setTimeString();
    }

    /**
     * Redraws the clock and schedules itself again one second later; onPause and onDestroy stop
     * the loop by removing the pending post.
     */
    Runnable setTimeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                setTimeString();
                AQUtility.removePost(setTimeRunnable);
                AQUtility.postDelayed(setTimeRunnable, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Switches to the UI thread through the host activity, so mContext must be an Activity.
     * Example: at 14:05:09 UTC with timezone "8" and no DST, the label reads "10:05:09 PM".
     */
    private void setTimeString() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewHolder.dst_time != null) {
                    // With no known zone the label is hidden, but it is still updated using GMT+0.
                    if (device.timezone == null)
                        viewHolder.dst_time.setVisibility(View.INVISIBLE);
                    else
                        viewHolder.dst_time.setVisibility(View.VISIBLE);

                    Calendar c = Calendar.getInstance();
                    Date date = c.getTime();
                    // Locale.ENGLISH keeps the AM/PM marker in English whatever the phone's
                    // language is.
                    SimpleDateFormat df = new SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH);
                    // TimeZone.getTimeZone accepts custom ids such as "GMT+8:00" and falls back to
                    // GMT for an id it cannot parse.
                    df.setTimeZone(TimeZone.getTimeZone(getTimezoneString()));
                    String currentLocalTime = df.format(date);
                    viewHolder.dst_time.setText(currentLocalTime);
                }
            }
        });
    }

    /**
     * Builds a "GMT±h:mm" id from the offset in hours: "5.5" gives "GMT+5:30", or "GMT+6:30" with
     * DST on; "-3.5" gives "GMT-3:30", or "GMT-2:30" with DST.
     */
    private String getTimezoneString() {
        String tString = "GMT+0";
        if (device == null)
            tString = "GMT+0";
        else {
            if (device.timezone == null)
                tString = "GMT+0";
            else {
                // in minutes, so that half and quarter hours are kept
                int timezone = Math.round(Float.parseFloat(device.timezone) * 60);
                if (device.dst)
                    timezone += 60;
                Log.v("timezone", timezone + "");
                // The sign is written on its own and the magnitude is split, because Java's / and
                // % truncate toward zero: -210 / 60 is -3 and -210 % 60 is -30, which would print
                // as "-3:-30".
                if (timezone >= 0)
                    tString = "GMT+" + timezone / 60 + ":" + String.format(Locale.ENGLISH, "%02d", timezone % 60);
                else
                    tString = "GMT-" + Math.abs(timezone) / 60 + ":" + String.format(Locale.ENGLISH, "%02d", Math.abs(timezone) % 60);
            }
        }
        return tString;
    }

    @Override
    public String getTitle() {
        // Reads mContext, so onCreateView must have run first.
        return mContext.getResources().getString(R.string.off_time);
    }

    @Override
    public SubScreenType getType() {
        return SubScreenType.SubScreenScheduler;
    }

    /**
     * Does nothing until a device has been resolved; after that it rebuilds the list from the
     * model and notifies every adapter that exists.
     */
    @Override
    public void updateView() {
        super.updateView();
        if (device != null) {
            initViews();
            if (timerListAdapter != null)
                timerListAdapter.notifyDataSetChanged();
            if (wlTimerListAdapter != null)
                wlTimerListAdapter.notifyDataSetChanged();
        }
    }

    private class ViewHolder {
        View view;
        ListView timerView;
        TextView dst_time;
        ImageView dst_button;
    }

    /**
     * Greys out and disables the timer list while the device has no known time zone; nothing in
     * this class enables it again.
     */
    public void setMaskVisible() {
        if (device.timezone == null && viewHolder != null) {
            Log.v("timezone", device.id + "null");
            if (viewHolder.timerView != null) {
                viewHolder.timerView.setEnabled(false);
                viewHolder.timerView.setClickable(false);
                viewHolder.timerView.setAlpha((float) 0.3);
            }
        }
    }

    /**
     * Sends "0" when the toggle is active and "1" when it is not, then takes the dst value from
     * the server reply, so the toggle changes only once a reply arrives.
     */
    Runnable setDSTRunnable = new Runnable() {
        @Override
        public void run() {
            String stat = viewHolder.dst_button.isActivated() ? "0" : "1";
            API_Resources.setDeviceDST(aq, SPUtils.getString(getActivity(), "USERID"), device.id, stat, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    super.callback(url, object, status);
                    try {
                        // A reply without resData leaves device.dst and the toggle unchanged.
                        JSONObject resData = object.getJSONObject("resData");
                        device.dst = resData.getBoolean("dst");
                        viewHolder.dst_button.setActivated(device.dst);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * On success, the time zone string is kept on both the fragment and the device. A JSON parsing
     * failure, or no reply at all, masks the timer list instead.
     */
    private AjaxCallback<JSONObject> checkTimezoneCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            super.callback(url, object, status);
            try {
                // Because resData is logged before the success check, a reply that lacks it throws
                // here and masks the list.
                Log.i("scheduler", object.getJSONObject("resData").toString());
                if (API_Resources.checkSuccess(object)) {
                    // Only deviceFeverData.timezone is read; the clock picks it up on its next
                    // tick.
                    timezone = object.getJSONObject("resData").getJSONObject("deviceFeverData").getString("timezone");
                    if (device != null) {
                        device.timezone = timezone;
                    }
                }
            } catch (Exception e) {
                setMaskVisible();
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the tick loop that onPause stopped.
        AQUtility.removePost(setTimeRunnable);
        AQUtility.postDelayed(setTimeRunnable, 1000);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            AQUtility.removePost(setTimeRunnable);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        try {
            AQUtility.removePost(setTimeRunnable);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void becomeActive() {
        super.becomeActive();
        isActive = true;
    }

    @Override
    public void becomeInactive() {
        super.becomeInactive();
        isActive = false;
    }
}
