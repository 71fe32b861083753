/*
 * Models a light device whose sub-devices, held as WPPlug entries, each carry an on/off state and
 * a list of weekly timers read from the device JSON. update rebuilds the plugs list on every call,
 * and getPowerImageAtZero and togglePower then read its first entry. Each timer travels as a
 * 12-hex-character string: two characters of id, two of day flags, then four each for start and
 * end time. setTimers joins a plug's timers with commas and sends them. togglePower flips the
 * first plug through the control API and broadcasts DeviceListUpdated once the call succeeds.
 */
package hk.com.quavonex.netzhome.Model;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import hk.com.quavonex.netzhome.Activity.DeviceDetailActivity;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.Untils.JsonCallback;
import hk.com.quavonex.netzhome.Untils.LoadingDialog;
import hk.com.quavonex.netzhome.common.API_Resources;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NexusWLDevice extends NexusDevice {

    public String ip = null;
    /**
     * Indexed by day-flag bit: bit 0 is Sunday through bit 6 Saturday.
     */
    private static final int Weeks[] = new int[]{
            R.string.weekdays_sun_short,
            R.string.weekdays_mon_short,
            R.string.weekdays_tue_short,
            R.string.weekdays_wed_short,
            R.string.weekdays_thu_short,
            R.string.weekdays_fri_short,
            R.string.weekdays_sat_short
    };

    public static class Timer {

        public String id;

        /**
         * Bit 7 marks the timer enabled and bits 0 to 6 select weekdays.
         */
        public byte dayFlag = 0;

        public boolean getIsEnable() {
            return (dayFlag & 0x80) == 0x80;
        }

        public Time start = new Time();
        public Time end = new Time();


        public Timer() {

        }

        /**
         * Needs at least 12 characters. For example, "0185081E1200" gives id "01", flags 0x85
         * (enabled, Sunday and Tuesday), start 08:30 and end 18:00. Non-hex text throws
         * NumberFormatException.
         */
        public Timer(String timer) {
            id = timer.substring(0, 2);
            dayFlag = (byte) (Integer.parseInt(timer.substring(2, 4), 16));
            start = new Time(timer.substring(4, 8));
            end = new Time(timer.substring(8, 12));
        }

        public String toString() {
            // For a negative byte such as 0x85, %02X prints the unsigned "85", so parsing and
            // formatting round-trip.
            return String.format("%s%02X%s%s",
                    id,
                    dayFlag,
                    start.toString(),
                    end.toString()
            );
        }

        public String debugString() {
            return String.format("Timer ID: %s  <%s>  Start: %s  End: %s",
                    id,
                    getIsEnable() ? "Enable " : "Disable",
                    start.debugString(),
                    end.debugString()
            );
        }

        public ArrayList<Integer> weekdayDisplay() {
            ArrayList<Integer> arr = new ArrayList<>();
            // Dropping the enable bit leaves only the seven weekday bits to test.
            byte flag = (byte) (dayFlag & 0x7F);
            for (int i = 0; i < 7; i++) {
                if (((flag >> i) & 0x01) == 1) {
                    arr.add(Weeks[i]);
                }
            }
            return arr;
        }

        /**
         * An hour or minute of -1 means unset and is written as "FF".
         */
        public class Time {
            public int hour = -1;
            public int minutes = -1;

            public Time() {
            }

            public Time(String time) {
                hour = Integer.parseInt(time.substring(0, 2), 16);
                minutes = Integer.parseInt(time.substring(2, 4), 16);
                // Any value above 60, such as 0xFF = 255, becomes -1 (unset).
                if (hour > 60)
                    hour = -1;
                if (minutes > 60)
                    minutes = -1;
            }

            @Override
            public String toString() {
                // Writes two hex digits per field, for example 8 as "08" and -1 as "FF".
                return String.format("%s%s",
                        (hour < 0) ? "FF" : String.format("%02X", hour),
                        (minutes < 0) ? "FF" : String.format("%02X", minutes)
                );
            }

            public String debugString() {
                return String.format("%s:%s",
                        (hour < 0) ? "--" : String.format("%02d", hour),
                        (minutes < 0) ? "--" : String.format("%02d", minutes)
                );
            }
        }
    }

    public class WPPlug {
        public String id;
        public DeviceStatus status;
        public boolean hasTimerEnabled;
        public ArrayList<Timer> timers = new ArrayList<>();
        public ArrayList<String> currentReading = new ArrayList<>();

        /**
         * An entry that fails to read as a string is logged and skipped. A null array, any entry
         * not exactly 12 characters long, or a bad hex value in an entry discards all parsed
         * timers and falls back to four empty ones.
         */
        public void parseTimerArray(JSONArray timers) {

            this.timers.clear();
            /* If Parsing error, force 4 empty Timers*/
            try {
                if (timers == null)
                    throw new Exception();
                for (int i = 0; i < timers.length(); i++) {
                    try {
                        String t = timers.getString(i);
                        if (t.length() != 12) {
                            this.timers.clear();
                            throw new Exception();
                        }
                        Timer timer = new Timer(t);
                        this.timers.add(timer);
                    } catch (JSONException e) {
                        Log.e("NexusWPDevice", "Parse Timer Error");
                    }
                }

                // True when at least one parsed timer has its enable bit set.
                hasTimerEnabled = false;

                for (Timer t : this.timers) {
                    hasTimerEnabled |= t.getIsEnable();
                }
            } catch (Exception e) {
                // Timers parsed before the failing entry are dropped too.
                this.timers.clear();
                // The fallback timers have ids "00" to "03", no day flags and unset times, so the
                // first one is written as "0000FFFFFFFF".
                for (int i = 0; i < 4; i++) {
                    Timer timer = new Timer();
                    timer.id = String.format("%02X", i);
                    this.timers.add(timer);
                }
            }

        }

        public String toString() {
            String str = "\n";
            for (Timer t : timers) {
                str += t.toString() + "\n";
            }
            return str;
        }

    }

    public ArrayList<WPPlug> plugs;

    public NexusWLDevice(JSONObject json) {
        super(json);
        deviceType = DeviceType.DeviceLight;
        lightType = getLightTypeFromProductCode(productCode);
    }


    @Override
    public void update(JSONObject json) {
        super.update(json);

        // An exception stops the loop quietly, leaving plugs with only the entries added before
        // it.
        try {
            if (plugs == null)
                plugs = new ArrayList<>();

            JSONObject sub = getObjectFromJSON(json, "subDevicesFeverData");
            // Plug ids are hex while the JSON keys are decimal, so for i = 10 the id is "0A" and
            // the key is "10".
            plugs.clear();
            for (int i = 0; i < numberOfSubDevice; i++) {
                WPPlug plug = new WPPlug();
                plug.id = String.format("%02X", i);

                if (sub != null) {
                    JSONObject plugJson = getObjectFromJSON(sub, String.format("%02d", i));
                    int l = getIntegerFromJSON(plugJson, "L");
                    JSONArray timers = getArrayFromJSON(plugJson, "TIMERS");

                    // Any nonzero L value counts as on.
                    plug.status = (l == 0) ? DeviceStatus.DEVICE_STATUS_OFF : DeviceStatus.DEVICE_STATUS_ON;

                    plug.parseTimerArray(timers);
                } else {
                    plug.parseTimerArray(null);
                    Log.d("NexusWPDevice", String.format("NexusWPDevice <%s> subDevicesFeverData is Empty", id));
                }

                plugs.add(plug);
            }
        } catch (Exception e) {

        }
    }

    public void setTimers(Context context, AQuery aq, final int subID) {


        // Arrays.toString gives "[a, b]"; removing the brackets and spaces leaves
        // "0000FFFFFFFF,0100FFFFFFFF". subID must be a valid plugs index.
        String timers = Arrays.toString(plugs.get(subID).timers.toArray()).replace("[", "").replace("]", "").replace(" ", "");

        API_Resources.wpSetTimers(aq, id, plugs.get(subID).id, timers, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
                // Leaves edit mode on any response, whatever the result code. Another code or no
                // reply is told with setFail.
                DeviceDetailActivity.DeviceDetail.setEdit(false);
                try {
                    if (!object.getString("resCode").equalsIgnoreCase("200"))
                        throw new JSONException(object.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(DeviceManager.application, R.string.setFail, Toast.LENGTH_SHORT).show();
                }
            }

        });


    }

    /**
     * Requires plugs to have been built by update, since it is not null-checked here.
     */
    public int getPowerImageAtZero() {
        return (plugs.size() == 0) ? R.drawable.power_off :
                plugs.get(0).status == DeviceStatus.DEVICE_STATUS_ON ?
                        R.drawable.power_on : R.drawable.power_off;
    }

    public void togglePower(AQuery aq, final Context context) {
        if (isLost || plugs == null || plugs.size() == 0)
            return;
        final WPPlug plug = plugs.get(0);
        final boolean isOn = plug.status == DeviceStatus.DEVICE_STATUS_ON;
        // The command sends "00" to switch a lit plug off and "01" to switch it on.
        String control = isOn ? "00" : "01";
        API_Resources.wpSetControl(aq, id, plug.id, control, new JsonCallback(context, false) {
            @Override
            public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                super.callback(url, jsonObject, status);

            }

            @Override
            protected void afterSuccess(String url, JSONObject jsonObject, AjaxStatus status) {
                super.afterSuccess(url, jsonObject, status);
                // The cached status changes only in afterSuccess, so the icon keeps its old state
                // until the call succeeds; the broadcast then lets listeners redraw.
                plug.status = isOn ? DeviceStatus.DEVICE_STATUS_OFF : DeviceStatus.DEVICE_STATUS_ON;

                Intent i = new Intent("DeviceListUpdated");
                i.putExtra("DeviceListUpdated", "DeviceListUpdated");
                DeviceManager.application.sendBroadcast(i);
            }
        }.progress(LoadingDialog.Create(context)));
    }
}
