/*
 * Shows a device's current temperature and lets the user set low and high alarm bounds on a
 * two-thumb arc, for the internal or the external sensor chosen through setIsInternalTemp.
 * onCreateView looks up the device from the "deviceID" argument, builds the views, then asks the
 * server for the reading and the bounds. Both replies are written into the shared NexusDevice
 * fields and shown by updateTemperatureLabel. Every value is a raw reading offset by 40, so arc
 * progress 0 to 120 means -40 to 80 ℃. Releasing a thumb saves the upper bound and then the lower
 * one, and a runnable refetches the bounds every 15 seconds.
 */
package hk.com.quavonex.netzhome.Fragment;

import UI.Layout_Tools.DualSeekArc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import hk.com.quavonex.netzhome.Model.Common;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.Model.Network.PacketComposer;
import hk.com.quavonex.netzhome.Model.Network.UDPHelper;
import hk.com.quavonex.netzhome.Model.NexusDevice;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.common.API_Resources;

import org.json.JSONException;
import org.json.JSONObject;

public class SetTempFragment extends DeviceSubScreenFragment {

    private final String TAG = this.getClass().getSimpleName();


    private ViewsHolder holder;
    private Context mContext;
    private NexusDevice device;
    /**
     * Static, so every instance of this fragment shares the sensor choice; jsonCallback reads it
     * again when it sends the lower bound.
     */
    private static Boolean isInternalTemp = true;


    /**
     * Static flag set by saveToServer and cleared by jsonCallback's first successful reply, so
     * that reply sends the lower bound once and the reply to that save ends the chain.
     */
    private static Boolean updateFlag = false;

    /**
     * True while the user drags a thumb, so refreshRangeRunnable skips its refetch and server
     * values can't move the thumbs mid-drag.
     */
    private boolean isDraggingTemperatureBound = false;
    private Drawable drag_drawable;

    private AQuery aq;

    /**
     * Toggled by the edit button through setEdit; the arc accepts touches only while this is true.
     */
    private Boolean isEditing = false;

    public void setIsInternalTemp(boolean internalTemp) {
        isInternalTemp = internalTemp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_temp, container, false);
        mContext = getContext();
        aq = new AQuery(mContext);
        try {
            // If anything here throws, such as when the arguments are missing, the catch below
            // still returns the inflated view, but with no data; a null device skips both
            // requests.
            device = DeviceManager.getSharedManager().getDeviceByID(getArguments().getString("deviceID"));
            initView(view);
            getTemperatureReading();
            getTemperatureRange();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return view;
    }

    private void initView(View view) {
        holder = new ViewsHolder();
        holder.Temperature = (TextView) view.findViewById(R.id.temp);
        holder.Temperature.setVisibility(View.INVISIBLE);

        // region set temperature
        holder.LowBound = (TextView) view.findViewById(R.id.lower_bond);
        holder.UpBound = (TextView) view.findViewById(R.id.upper_bond);
        holder.editButton = (ImageButton) view.findViewById(R.id.edit_Temp);

        holder.dualSeekArc = (DualSeekArc) view.findViewById(R.id.temp_DualSeekArc);
        // Until the server bounds arrive, the high thumb "2" sits at 120 (80 ℃) and the low thumb
        // "1" at 0 (-40 ℃).
        holder.dualSeekArc.setProgress(120, "2");
        holder.dualSeekArc.setProgress(0, "1");
        holder.dualSeekArc.setProgressWidth(41);
        holder.dualSeekArc.setArcWidth(40);
        // The arc stays disabled until the edit button turns editing on.
        holder.dualSeekArc.setEnabled(false);
        holder.dualSeekArc.setTouchInSide(true);

        drag_drawable = getResources().getDrawable(R.drawable.wl_drag);
        if (drag_drawable != null) {
            // Bounds of -40 to 40 center an 80-pixel square on the thumb's point.
            drag_drawable.getBounds().set(new Rect(-40, -40, 40, 40));
        }

        holder.dualSeekArc.setThumbImages(drag_drawable, "1");
        holder.dualSeekArc.setThumbImages(drag_drawable, "2");

        holder.dualSeekArc.setOnSeekArcChangeListener(new DualSeekArc.OnSeekArcChangeListener() {
                                                          @Override
                                                          public void onProgressChanged(DualSeekArc seekArc, int progress, boolean fromUser) {
                                                              final int progresslow = holder.dualSeekArc.getProgress(arcIndexLow);
                                                              final int progresshigh = holder.dualSeekArc.getProgress(arcIndexHigh);
                                                              // Labels remove the 40 offset, so progress 65 shows
                                                              // "25 ℃".
                                                              String low = String.valueOf(progresslow - 40) + " ℃";
                                                              String high = String.valueOf(progresshigh - 40) + " ℃";
                                                              holder.LowBound.setText(low);
                                                              holder.UpBound.setText(high);

                                                              holder.dualSeekArc.setThumbImages(drag_drawable, "1");
                                                              holder.dualSeekArc.setThumbImages(drag_drawable, "2");
                                                              // Only user moves set the flag; onStopTrackingTouch
                                                              // clears it after the save is sent.
                                                              if (fromUser) {
                                                                  isDraggingTemperatureBound = true;
                                                              }
                                                          }

                                                          @Override
                                                          public void onStartTrackingTouch(DualSeekArc seekArc) {
                                                          }

                                                          @Override
                                                          public void onStopTrackingTouch(DualSeekArc seekArc) {
                                                              // Both bounds are written to the fields of the
                                                              // selected sensor, which saveToServer sends.
                                                              if (isInternalTemp) {
                                                                  // Raw progress values, still offset by 40, are
                                                                  // stored, which is the form the server bounds arrive
                                                                  // in.
                                                                  device.internalLowBound = holder.dualSeekArc.getProgress(arcIndexLow);
                                                                  device.internalUpBound = holder.dualSeekArc.getProgress(arcIndexHigh);
                                                              } else {
                                                                  device.externalLowBound = holder.dualSeekArc.getProgress(arcIndexLow);
                                                                  device.externalUpBound = holder.dualSeekArc.getProgress(arcIndexHigh);
                                                              }
                                                              saveToServer(holder.dualSeekArc, isInternalTemp);
                                                              isDraggingTemperatureBound = false;
                                                          }
                                                      }
        );

        holder.editButton.

                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setEdit(!isEditing);
                    }
                });

        //endregion
    }

    private void setEdit(boolean isEditing) {
        this.isEditing = isEditing;

        //edit button image
        if (holder.editButton != null) {
            // Shows select_tick while editing and edit_grey otherwise.
            holder.editButton.setImageResource(this.isEditing ? R.drawable.select_tick : R.drawable.edit_grey);
        }

        //enable/disable dual seekarc
        if (holder.dualSeekArc != null) {
            holder.dualSeekArc.setEnabled(this.isEditing);
            // Each thumb is set again to its own current progress, so the positions are kept while
            // the enabled state changes.
            holder.dualSeekArc.setProgress(holder.dualSeekArc.getProgress(arcIndexLow), "1");
            holder.dualSeekArc.setProgress(holder.dualSeekArc.getProgress(arcIndexHigh), "2");
        }
    }

    /**
     * Maps progress 0 to 120 onto a colour that blends linearly from (42,178,255) at 0 to
     * (252,255,100) at 60 and to (252,84,91) at 120; for example, progress 30 gives r=42+105=147,
     * g=178+38=216 and b=255-77=178, since each step is truncated by the int cast.
     */
    private int parseThumbColor(int progress) {
        int color = 0;
        //(42,178,255), (252, 255, 100), (252, 84, 91)
        int[] red = new int[]{42, 252, 252};
        int[] green = new int[]{178, 255, 84};
        int[] blue = new int[]{255, 100, 91};
        if (progress >= 0 && progress <= 60) {
            int r = red[0] + (int) (((float) progress / 60) * (red[1] - red[0]));
            int g = green[0] + (int) (((float) progress / 60) * (green[1] - green[0]));
            int b = blue[0] + (int) (((float) progress / 60) * (blue[1] - blue[0]));
            color = Color.argb(0xFF, r, g, b);
        }

        // The upper half counts back from the end colour; progress below 0 or above 120 matches
        // neither branch and returns 0.
        if (progress > 60 && progress <= 120) {
            int r = red[2] - (int) (((float) (120 - progress) / 60) * (red[2] - red[1]));
            int g = green[2] - (int) (((float) (120 - progress) / 60) * (green[2] - green[1]));
            int b = blue[2] - (int) (((float) (120 - progress) / 60) * (blue[2] - blue[1]));
            color = Color.argb(0xFF, r, g, b);
        }
        return color;
    }

    private void updateViewsData() {
        //---Get Temperature Unit---//
        Common.loadSetting(getActivity(), "temperatureUnit").equalsIgnoreCase("true");
        updateTemperatureLabel();

    }


    private void updateTemperatureLabel() {

        int currentTemp, lowBound, upBound;
        String unitStr = "˚C";
        if (isInternalTemp) {
            // Fields hold raw values offset by 40; subtracting gives degrees Celsius, so raw 65
            // gives 25.
            currentTemp = device.internalTemperature - 40;
            lowBound = device.internalLowBound - 40;
            upBound = device.internalUpBound - 40;
        } else {
            currentTemp = device.externalTemperature - 40;
            lowBound = device.externalLowBound - 40;
            upBound = device.externalUpBound - 40;
        }
        holder.Temperature.setText(currentTemp + unitStr);
        Log.v("temp", Float.toString(currentTemp));
        holder.LowBound.setText(lowBound + unitStr);
        holder.UpBound.setText(upBound + unitStr);
        // The arc shows the bounds of the selected sensor, as the labels do.
        holder.dualSeekArc.setProgress(isInternalTemp ? device.internalUpBound : device.externalUpBound, "2");
        holder.dualSeekArc.setProgress(isInternalTemp ? device.internalLowBound : device.externalLowBound, "1");

        // After the offset, anything above 200 (raw above 240) shows "N/A"; the fallback 2550255
        // from getTemperatureReading splits into 255, or 215 after the offset, and ends up here.
        if (currentTemp > 200) { //invalid temperature
            holder.Temperature.setText("N/A");
        }

    }

    private float celsiusToFahrenheit(float value) {
        // Standard formula F = 1.8C + 32, so 25 gives 77.
        return (float) ((1.8 * value) + 32);
    }

    private void processTemperatureReading(int temperature) {
        // the reading packs the internal temperature above 10000 and the external one below
        if (device != null) {
            // The packed reading holds two values: 650070 gives internal 65 and external 70, or 25
            // ℃ and 30 ℃ after the offset.
            device.internalTemperature = (temperature / 10000);
            device.externalTemperature = (temperature % 10000);
        }

        // Callers include network and UDP callbacks, so the label update is posted to the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateTemperatureLabel();
            }
        });
    }

    @Override
    public String getTitle() {
        // Depends on mContext, which is set in onCreateView.
        return mContext.getString(R.string.Temperature);
    }

    @Override
    public SubScreenType getType() {
        return SubScreenType.SubScreenTemperature;
    }

    /**
     * Expects an object shaped like {"deviceFeverData":{"F":<packed int>}}; it makes the reading
     * visible before parsing, and any parse error is only logged.
     */
    public void getTemperatureReading(JSONObject json){
        try {
            if (holder.Temperature != null) {
                holder.Temperature.setVisibility(View.VISIBLE);
            }
            int temperature = json.getJSONObject("deviceFeverData").getInt("F");
            processTemperatureReading(temperature);
            Log.v("setTempFragment", ""+temperature);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void getTemperatureReading() {
        if (device != null) {
            // A reply that fails checkSuccess changes nothing; a successful one passes its
            // "resData" object on to the JSON overload.
            API_Resources.getDeviceTemperature(aq, device.id, new AjaxCallback<JSONObject>(){
                        @Override
                        public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                            try {
                                if (API_Resources.checkSuccess(jsonObject)) {
                                Log.d(TAG, jsonObject.toString());
                                getTemperatureReading(jsonObject.getJSONObject("resData"));
                                }
                            } catch (Exception e) {
                                // Any exception while handling the reply stores 2550255, which
                                // updateTemperatureLabel shows as "N/A".
                                processTemperatureReading(2550255);
                                e.printStackTrace();
                            }
                        }
                    }
                    );

        }

    }

    private void getTemperatureRange() {
        if (device != null) {
            API_Resources.getDeviceTemperatureBound(aq, device.id, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                            try {
                                Log.d(TAG, "Get: " + jsonObject.toString());
                                if (API_Resources.checkSuccess(jsonObject)) {
                                    JSONObject json = jsonObject.getJSONObject("resData");


                                    // Only product codes "18", "08" and "14" read internal bounds,
                                    // and only "18" also reads external bounds; other codes keep
                                    // their current values.
                                    if (device.productCode.equals("18") || device.productCode.equals("08") || device.productCode.equals("14")) {
                                        device.internalLowBound = json.getInt("F_INTERNAL_TRIGGER_BELOW");
                                        device.internalUpBound = json.getInt("F_INTERNAL_TRIGGER_ABOVE");
                                    }

                                    if (device.productCode.equals("18")) {
                                        device.externalLowBound = json.getInt("F_EXTERNAL_TRIGGER_BELOW");
                                        device.externalUpBound = json.getInt("F_EXTERNAL_TRIGGER_ABOVE");

                                    }


                                    // Redraws the labels and moves both thumbs to the bounds just
                                    // fetched.
                                    updateTemperatureLabel();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );

        }
    }


    /**
     * Sends only the chosen sensor's upper bound; jsonCallback sends the matching lower bound once
     * this request succeeds.
     */
    private void saveToServer(View v, boolean Internal) {
        Log.d(TAG, "save to server");
        updateFlag = true;
        if (device != null) {
            if (Internal) {
                API_Resources.setDeviceTemperatureBound(aq, device.id, "F_INTERNAL_TRIGGER_ABOVE", Integer.toString(device.internalUpBound), jsonCallback);
                Log.v("save", "saved");
            } else {
                API_Resources.setDeviceTemperatureBound(aq, device.id, "F_EXTERNAL_TRIGGER_ABOVE", Integer.toString(device.externalUpBound), jsonCallback);
                Log.v("save", "saved");
            }
        }
    }

    // after the upper bound is saved, the lower bound is sent once
    private AjaxCallback<JSONObject> jsonCallback = new AjaxCallback<JSONObject>() {
        // Both the upper and the lower save reply here: the first success finds updateFlag true,
        // sends the lower bound through this same callback and clears the flag, so the second
        // reply sends nothing.
        @Override
        public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
            try {
                if (API_Resources.checkSuccess(jsonObject)) {
                    if (updateFlag.equals(true)) {
                        Log.i("save", "Set: " + jsonObject.toString());
                        if (isInternalTemp) {
                            API_Resources.setDeviceTemperatureBound(aq, device.id, "F_INTERNAL_TRIGGER_BELOW", Integer.toString(device.internalLowBound), jsonCallback);
                        } else {
                            API_Resources.setDeviceTemperatureBound(aq, device.id, "F_EXTERNAL_TRIGGER_BELOW", Integer.toString(device.externalLowBound), jsonCallback);
                        }
                    }
                    updateFlag = false;

                }
            } catch (JSONException e) {

            } catch (Exception e) {

            }
        }

    };


    /**
     * Integer thumb ids for getProgress, which pair with the string ids "1" (low) and "2" (high)
     * used by setProgress and setThumbImages.
     */
    private final int arcIndexLow = 1;
    private final int arcIndexHigh = 2;


    /**
     * Handles pushed packets: after checkAndDecryptPacket, a message that mentions this device's
     * id carries a packed reading that goes through the same processTemperatureReading path as the
     * server reply.
     */
    private UDPHelper.UDPHelperListener udpReceive = new UDPHelper.UDPHelperListener() {

        @Override
        public void onError(Exception e) {
        }

        @Override
        public void onDataReceive(byte[] data) {
            String message = null;
            try {
                message = PacketComposer.checkAndDecryptPacket(data);
                Log.i(TAG, message);
                if (message.contains(device.id)) {
                    // Reads the 8 characters after "F:" as a packed integer, so "00650070" gives
                    // 650070.
                    int start_index = message.indexOf("F:") + 2;
                    int Feverdata = Integer.parseInt(message.substring(start_index, start_index + 8));
                    //---------------process fever data---------------
                    Log.d(TAG, "" + Feverdata);
                    processTemperatureReading(Feverdata);
                }
            } catch (PacketComposer.PacketErrorException e) {
                e.printStackTrace();
            }


            Log.d(TAG, message);
        }
    };
    /**
     * Polls the bounds every 15 seconds while the device is online; the next run is scheduled only
     * when online, so going offline stops polling until onAttach or onResume posts it again.
     */
    private Runnable refreshRangeRunnable = new Runnable() {
        @Override
        public void run() {
            if (API_Resources.isOnline(mContext)) {
                // Skips the fetch while a thumb is being dragged or while the screen is inactive.
                if (!isDraggingTemperatureBound && isActive) {
                    getTemperatureRange();
                }
                if (!isActive) {
                    // An inactive screen also leaves edit mode, which disables the arc.
                    setEdit(false);
                }
                Log.v("getTempReading", "" + isActive);
                // Removing before posting keeps at most one run pending, even when onAttach and
                // onResume have both posted.
                AQUtility.removePost(refreshRangeRunnable);
                AQUtility.postDelayed(refreshRangeRunnable, 15000L);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AQUtility.removePost(refreshRangeRunnable);
        AQUtility.postDelayed(refreshRangeRunnable, 15000L);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AQUtility.removePost(refreshRangeRunnable);
        // Leaving the screen also leaves edit mode, so the arc is disabled when it is shown again.
        setEdit(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        AQUtility.removePost(refreshRangeRunnable);
        AQUtility.postDelayed(refreshRangeRunnable, 15000L);
    }

    @Override
    public void becomeActive() {
        super.becomeActive();
        // isActive gates the refetch in refreshRangeRunnable and forces edit mode off while false.
        isActive = true;
    }

    @Override
    public void becomeInactive() {
        super.becomeInactive();
        isActive = false;
    }

//region private class

    private class ViewsHolder {
        TextView Temperature;
        TextView LowBound, UpBound;
        DualSeekArc dualSeekArc;
        ImageButton editButton;
    }

    //endregion
}
