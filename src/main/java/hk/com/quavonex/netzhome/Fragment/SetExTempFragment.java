/*
 * A device screen that shows a temperature reading and lets the user edit alarm bounds on a
 * two-thumb arc. onCreateView finds the device from the "deviceID" argument, builds the views,
 * then asks API_Resources for the reading and the bounds. Both replies write into the shared
 * device object and then refresh the labels. Every 15 s a runnable re-fetches the bounds, but only
 * while the device is online, the screen is active and no drag is under way. Releasing a thumb
 * saves the upper bound first; that reply's callback then sends the lower bound. Values are stored
 * offset by 40, so arc progress 0..120 shows as -40..80 ℃.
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

import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.Model.Network.PacketComposer;
import hk.com.quavonex.netzhome.Model.Network.UDPHelper;
import hk.com.quavonex.netzhome.Model.NexusDevice;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.common.API_Resources;

import org.json.JSONException;
import org.json.JSONObject;

public class SetExTempFragment extends DeviceSubScreenFragment {

    private final String TAG = this.getClass().getSimpleName();
    NexusDevice device;
    Context mContext;
    AQuery aq;

    /**
     * Set true by a user drag and cleared once the new bounds are sent, so that a poll arriving
     * mid-drag cannot move the thumbs under the user's finger.
     */
    boolean isDraggingTemperatureBound = false;
    /**
     * Toggled by the edit button; the arc accepts touches only while this is true.
     */
    Boolean isEditing = false;


    /**
     *
     *  refresh the device temperature bounds every 15s while online
     */

    private Runnable refreshRangeRunnable = new Runnable() {
        @Override
        public void run() {
            // When offline, the runnable does not reschedule itself, so polling stops until
            // onAttach or onResume posts it again.
            if (API_Resources.isOnline(mContext)) {
                if (!isDraggingTemperatureBound &&  isActive) {
                    getTemperatureRange();
                }

                // Once the screen stops being active, each poll forces the screen out of edit
                // mode.
                if(!isActive) {
                    setEdit(false);
                }

                // Removing any pending copy before posting keeps at most one refresh queued.
                AQUtility.removePost(this);
                AQUtility.postDelayed(this, 15000);
            }
        }
    };


    private UDPHelper.UDPHelperListener udpReceive = new UDPHelper.UDPHelperListener() {
        @Override
        public void onDataReceive(byte[] data) {
            String msg = null;
            try {


                msg = PacketComposer.checkAndDecryptPacket(data);

                Log.i(TAG, msg);

                // Only packets whose decrypted text contains this device's id are used.
                if (msg.contains(device.id)) {

                    int index = msg.indexOf("F:") + 2;
                    // The 8 characters after "F:" hold a packed reading. For example, "00620063"
                    // parses to 620063, which processTemperatureReading splits into 62 and 63.
                    final int temp = Integer.parseInt(msg.substring(index, index + 8));//"FFFFFFFF".length = 8
                    Log.d(TAG, ""+temp);
                    // Packets come in on a network thread, and the labels are updated on the UI
                    // thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            processTemperatureReading(temp);
                        }
                    });
                }
            } catch (PacketComposer.PacketErrorException e) {
                e.printStackTrace();
            }
            Log.d(TAG, msg);
        }

        @Override
        public void onError(Exception error) {

        }
    };



    ViewsHolder holder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_temp, container, false);
        this.mContext = getContext();
        aq = new AQuery(mContext);



        // isInternalTemp is static and shared by every instance, so it is reset here; this screen
        // then shows and saves external values.
        isInternalTemp = false;
        // Any failure here, such as missing arguments or an unknown device id, is only printed,
        // and the view is returned without data.
        try {
            device = DeviceManager.getSharedManager().getDeviceByID(getArguments().getString("deviceID"));


            initView(view);

            // initView must run first because the labels and the network callbacks write through
            // holder. The label update shows cached device values until the replies arrive.
            getTemperatureReading();
            updateTemperatureLabel();
            getTemperatureRange();

        }catch (Exception e){
            e.printStackTrace();
        }

        return view;
    }




    private void initView(View root){
        holder  = new ViewsHolder();
        holder.Temperature = root.findViewById(R.id.temp);
        // Hidden until the first reading reply arrives in getTemperatureReading(JSONObject).
        holder.Temperature.setVisibility(View.INVISIBLE);
        holder.LowBound = root.findViewById(R.id.lower_bond);
        holder.UpBound = root.findViewById(R.id.upper_bond);
        holder.editButton = root.findViewById(R.id.edit_Temp);
        holder.dualSeekArc = root.findViewById(R.id.temp_DualSeekArc);
        // Thumb "2" is the upper bound and thumb "1" the lower; they start at the ends of the
        // 0..120 range.
        holder.dualSeekArc.setProgress(120,"2");
        holder.dualSeekArc.setProgress(0,"1");
        holder.dualSeekArc.setProgressWidth(41);
        holder.dualSeekArc.setArcWidth(40);
        // The arc stays disabled until setEdit(true).
        holder.dualSeekArc.setEnabled(false);
        holder.dualSeekArc.setTouchInSide(true);

        drag_drawable=this.getResources().getDrawable(R.drawable.wl_drag);
        if (null!=drag_drawable){
            // Gives the thumb drawable an 80-pixel square centred on its origin.
            drag_drawable.getBounds().set(new Rect(-40, -40, 40, 40));
        }

        holder.dualSeekArc.setThumbImages(drag_drawable,"1");
        holder.dualSeekArc.setThumbImages(drag_drawable,"2");
        holder.dualSeekArc.setOnSeekArcChangeListener(new DualSeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(DualSeekArc seekArc, int progress, boolean fromUser) {

                // The labels subtract the 40 offset, so progress 65 shows "25 ℃".
                int progresslow = holder.dualSeekArc.getProgress(1);
                int progresshigh = holder.dualSeekArc.getProgress(2);
                String low = String.valueOf(progresslow-40) + " ℃";
                String high = String.valueOf(progresshigh-40) + " ℃";

                holder.LowBound.setText(low);
                holder.UpBound.setText(high);
                holder.dualSeekArc.setThumbImages(drag_drawable,"1");
                holder.dualSeekArc.setThumbImages(drag_drawable,"2");

                if (fromUser) {
                    isDraggingTemperatureBound = true;
                }

            }

            @Override
            public void onStartTrackingTouch(DualSeekArc seekArc) {
            }

            @Override
            public void onStopTrackingTouch(DualSeekArc seekArc) {
                // Only the external bounds are written here. saveToServer reads whichever pair
                // isInternalTemp selects.
                device.externalLowBound = holder.dualSeekArc.getProgress(1);
                device.externalUpBound = holder.dualSeekArc.getProgress(2);
                saveToServer(holder.dualSeekArc,isInternalTemp);
                // Cleared only after the save request is issued, so polling resumes with the new
                // values already on the device.
                isDraggingTemperatureBound = false;
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEdit(!isEditing);
            }
        });

    }


    /**
     * Swaps the button icon between tick and edit, and enables or disables arc dragging to match.
     */
    private void setEdit(boolean edit) {
        isEditing = edit;
        if (holder.editButton != null) {
            holder.editButton.setImageResource(isEditing ? R.drawable.select_tick : R.drawable.edit_grey);
        }

        if (holder.dualSeekArc != null) {
            holder.dualSeekArc.setEnabled(isEditing);
            holder.dualSeekArc.setProgress(holder.dualSeekArc.getProgress(1),"1");
            holder.dualSeekArc.setProgress(holder.dualSeekArc.getProgress(2),"2");
        }


    }

    /**
     * Blends linearly between three RGB stops at progress 0, 60 and 120; inputs outside 0..120
     * return 0. For example, progress 30 is halfway between the first two stops: r = 42+105 = 147,
     * g = 178+38 = 216, b = 255-77 = 178.
     */
    private int parseThumbColor (int progress)
    {

        int[] red = {42, 252, 252};
        int[] green = {178, 255, 84};
        int[] blue = {255, 100, 91};
        int color = 0x000000;


        //0-60
        if((0 <= progress) &&(progress <= 60)){
            int r = red[0] +  (int)((progress  / 60f) * (red[1] -red[0]));
            int g = green[0] +  (int)((progress  / 60f) * (green[1] -green[0]));
            int b = blue[0] +  (int)((progress  / 60f) * (blue[1] - blue[0]));
            color = Color.argb(255, r, g, b);

        }


        //60-120
        if((60 <progress) &&(progress <= 120)){
            int r = red[2] - (int)(((120 -  progress) / 60f) * (red[2] -red[1]));
            int g = green[2] - (int)(((120 -  progress) / 60f) * (green[2] -green[1]));
            int b = blue[2] - (int)(((120 -  progress) / 60f) * (blue[2] -   blue[1]));
            color = Color.argb(255, r, g, b);
        }

        return color;
    }

    /**
     * Picks the internal or external values by isInternalTemp and removes the 40 offset for
     * display. The arc thumbs, however, are always placed from the external bounds.
     */
    private void updateTemperatureLabel(){

        String unitStr = "˚C";
        int temp;
        int low;
        int up;

        if(isInternalTemp){
            temp = device.internalTemperature - 40;
            low = device.internalLowBound - 40;
            up = device.internalUpBound - 40;
        }else{
            temp = device.externalTemperature - 40;
            low = device.externalLowBound - 40;
            up = device.externalUpBound - 40;
        }

        holder.Temperature.setText(temp + unitStr);
        Log.v("temp", Float.toString(temp));
        holder.LowBound.setText(low + unitStr);
        holder.UpBound.setText(up + unitStr);
        holder.dualSeekArc.setProgress(device.externalUpBound,"2");
        holder.dualSeekArc.setProgress(device.externalLowBound,"1");

        // A stored reading above 240 (shown above 200) replaces the text with "N/A". For example,
        // the fallback 255 shows as 215 and is therefore replaced.
        if (temp> 200){
            holder.Temperature.setText("N/A");
        }
    }

    // Converts celsius to fahrenheit
    private float celsiusToFahrenheit(float c){
        return (float) ( c * 1.8 + 32);
    }



    /**
     * Static, so every instance of this fragment shares it.
     */
    static Boolean isInternalTemp = false;

    /**
     * The packed value carries the internal reading above 10000 and the external reading below it.
     * For example, 2550255 gives 255 for both, which updateTemperatureLabel shows as "N/A".
     */
    private void processTemperatureReading(int temp){


            device.internalTemperature = temp / 10000;
            device.externalTemperature = temp % 10000;

        updateTemperatureLabel();
    }

    @Override
    public String getTitle() {
        return mContext.getString(R.string.Temperature);
    }

    @Override
    public SubScreenType getType() {
        return SubScreenType.SubScreenTemperature;
    }




    /**
     * Reveals the reading label and unpacks "deviceFeverData"."F". A malformed object is only
     * printed, leaving the label with its previous text.
     */
    public void getTemperatureReading(JSONObject json) {

        try {

            if (holder.Temperature != null) {
                holder.Temperature.setVisibility(View.VISIBLE);
            }

            int temp = json.getJSONObject("deviceFeverData").getInt("F");
            processTemperatureReading(temp);
            Log.v("temp", temp+"");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A reply that fails checkSuccess changes nothing. An exception, such as a null or malformed
     * reply, forces the "N/A" reading.
     */
    private void getTemperatureReading() {
        API_Resources.getDeviceTemperature(aq, device.id, new AjaxCallback<JSONObject>() {

            public void callback(String url, JSONObject jo, AjaxStatus status) {
                try {
                    if (API_Resources.checkSuccess(jo)) {
                        getTemperatureReading(jo.getJSONObject("resData"));
                    }
                } catch (Exception e) {
                    // out-of-range reading, shown as "N/A"
                    processTemperatureReading(2550255);
                    e.printStackTrace();
                }
            }


        });
    }



    /**
     * Fetches the trigger bounds and overwrites only the pairs the product code supports. Other
     * codes leave the device bounds as they were, but the labels are still refreshed.
     */
    private void getTemperatureRange() {
        API_Resources.getDeviceTemperatureBound(aq, device.id, new AjaxCallback<JSONObject>() {


            public void callback(String url, JSONObject jo, AjaxStatus status) {
                try {


                    // A null reply throws here and is caught below, so the bounds stay unchanged.
                    Log.d(TAG, "Get: " + jo.toString());

                    if (API_Resources.checkSuccess(jo)) {

                        JSONObject json = jo.getJSONObject("resData");

                        // 18: internal and external
                        // 08: only internal

                        if (device.productCode.equals("18") || device.productCode.equals("08")) {

                            device.internalLowBound = json.getInt("F_INTERNAL_TRIGGER_BELOW");
                            device.internalUpBound = json.getInt("F_INTERNAL_TRIGGER_ABOVE");
                        }

                        // 18: internal and external
                        // 14: only external

                        if (device.productCode.equals("18") || device.productCode.equals("14")) {

                            device.externalLowBound = json.getInt("F_EXTERNAL_TRIGGER_BELOW");
                            device.externalUpBound = json.getInt("F_EXTERNAL_TRIGGER_ABOVE");
                        }

                        updateTemperatureLabel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        });
    }

    /**
     * Static flag marking that the next successful save reply is the upper-bound step and should
     * trigger the lower-bound request.
     */
    static Boolean updateFlag = false;
    private AjaxCallback<JSONObject> jsonCallback = new AjaxCallback<JSONObject>() {

        public void callback(String url, JSONObject jo, AjaxStatus status) {
            try {

                if (API_Resources.checkSuccess(jo)) {

                    // The lower-bound request reuses this same callback. Clearing the flag below
                    // keeps its own reply from sending the request again.
                    if (updateFlag) {

                        Log.i(TAG, "Set: " + jo.toString());

                        if (isInternalTemp) {
                            API_Resources.setDeviceTemperatureBound(aq, device.id, "F_INTERNAL_TRIGGER_BELOW", Integer.toString(device.internalLowBound), jsonCallback);
                        } else {
                            API_Resources.setDeviceTemperatureBound(aq, device.id, "F_EXTERNAL_TRIGGER_BELOW", Integer.toString(device.externalLowBound), jsonCallback);
                        }                    }

                    updateFlag = false;
                }
            } catch (JSONException e) {

            } catch (Exception e) {
            }

        }
    };

    /**
     * Sends only the upper bound; jsonCallback follows with the lower bound once the server
     * accepts it, so the two requests never run at the same time.
     */
    private void saveToServer(View v, boolean Internal){
        updateFlag = true;


        Log.d(TAG, "save to server");

        if(Internal){

            API_Resources.setDeviceTemperatureBound(aq,device.id,"F_INTERNAL_TRIGGER_ABOVE"
                    ,Integer.toString(device.internalUpBound),jsonCallback);
            Log.v("save","saved");
        }else{
            API_Resources.setDeviceTemperatureBound(aq,device.id,"F_EXTERNAL_TRIGGER_ABOVE"
                    ,Integer.toString(device.externalUpBound),jsonCallback);
            Log.v("save","saved");
        }




    }



    /**
     * Caches the view references found once by initView.
     */
    private class ViewsHolder{
        TextView Temperature;
        TextView LowBound;
        TextView UpBound;
        DualSeekArc dualSeekArc;

        ImageButton  editButton;

    }

    /**
     * Starts the first bounds refresh 15 s after attaching.
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        AQUtility.removePost(refreshRangeRunnable);
        AQUtility.postDelayed(refreshRangeRunnable, 15000);
    }

    /**
     * Stops polling and leaves edit mode, so the arc is disabled when the fragment returns.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        AQUtility.removePost(refreshRangeRunnable);
        setEdit(false);
    }

    /**
     * Re-arms polling, which may have stopped while offline; removePost keeps the copy posted in
     * onAttach from being doubled.
     */
    @Override
    public void onResume(){
        super.onResume();


        AQUtility.removePost(refreshRangeRunnable);
        AQUtility.postDelayed(refreshRangeRunnable, 15000);
    }

    /**
     * One drawable is shared by both thumbs and reapplied on every progress change.
     */
    Drawable drag_drawable;

    @Override
    public void becomeActive() {
        super.becomeActive();

        // Lets the refresh runnable fetch bounds again.
        isActive = true;


    }

    @Override
    public void becomeInactive() {

        // The next poll after this skips the fetch and turns editing off.
        isActive = false;
    }
}
