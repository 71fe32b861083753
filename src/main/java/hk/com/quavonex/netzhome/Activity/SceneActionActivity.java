/*
 * Lets the user define one scene action for one device, made of up to four optional parts: power,
 * sensor mode, local alarm and light colour. onCreate finds the views, wires listeners and
 * adapters, sets up the colour controls, and only then reads the Intent, so the adapters already
 * exist when saved values are applied to them. Each part has an "open" flag toggled by its switch;
 * setPowerUI, setModeUI, setLocalAlertUI and setColorUI show or hide the matching list or panel.
 * The colour controls keep the shared red, green, blue and white fields, and setRGBValue packs
 * them into the 22-character value string. On Done, jsonCompose builds a JSON object holding only
 * the open parts and QuavonexAPI creates or updates the action; a success callback closes the
 * screen.
 */
package hk.com.quavonex.netzhome.Activity;

import UI.Layout_Tools.SeekArc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import hk.com.quavonex.netzhome.Adapter.SceneActionTypeAdapter;
import hk.com.quavonex.netzhome.Api.QuavonexAPI;
import hk.com.quavonex.netzhome.Model.Common;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.R;

import org.json.JSONObject;

/**
 * Serves as the click listener for every switch, preset and button wired in initListener and
 * initColor, and as the API callback passed to QuavonexAPI in onCreate.
 */
public class SceneActionActivity extends AppCompatActivity implements View.OnClickListener, QuavonexAPI.Callback {

    /**
     * Created once in onCreate and filled by initView; every later method reads views through it.
     */
    ViewHolder viewHolder;

    Context mContext;

    AQuery aq;

    QuavonexAPI quavonexAPI;

    /**
     * device_id decides which option bars are shown; device_name is only shown as a heading.
     */
    String deviceId, deviceName ;
    /**
     * scene_id is sent with both create and update; user_device_id is read only when creating and
     * action_id only when editing.
     */
    String scene_id, action_id, user_device_id;
    String actions ;

    /**
     * Each adapter holds the selected row of its list; jsonCompose turns the selected position
     * into a JSON value, and getData turns a saved value back into a position.
     */
    SceneActionTypeAdapter powerAdapter,  modeAdapter;

    /**
     * The four *Open flags say whether that part goes into the JSON at all. isLocalAlert is the
     * alarm value itself (true sends "01", false sends "02"), and isCreate chooses
     * createSceneAction over updateSceneAction.
     */
    boolean isModeOpen, isPowerOpen,  isLocalAlert, isLocalAlertOpen, isColorOpen, isCreate ;

    /**
     * Parsed from the "actions" extra when editing an existing action.
     */
    JSONObject actionsJson;

    /**
     * Colour channels, each 0 to 255, written by progressToRGB, setHexStringToRGB, RGBToProgress
     * and the white-light button, and read by setRGBValue and setThumbColor. white is only ever
     * set to 0 in the code shown.
     */
    int red, blue, green, white ;

    /**
     * Set to true when the user first touches the arc and cleared only by the white-light button.
     * While true, setRGBValue halves the brightness bar progress before encoding it.
     */
    boolean isEditingColor = false ;

    /**
     * Colour value that is sent as COLOR when the colour part is open. It is replaced by the saved
     * COLOR string when editing and rebuilt by every setRGBValue call.
     */
    String value = "020000000000002B670000";

    /**
     * Recreated on each arc movement by setThumbColor so that the thumb shows the current colour.
     */
    ShapeDrawable shape;

    /**
     * Preset colours in #RRGGBB form, parsed by Color.parseColor for the buttons and by
     * setHexStringToRGB when one is tapped.
     */
    String color1 = "#FF0CA8" , color2 = "#26BEC2", color3 = "#FFB300"  , color4 = "#00FF00";

    /**
     * The order of the init calls matters: initView must run first because every later step reads
     * viewHolder, and initAdapter must come before getData, which selects rows in powerAdapter and
     * modeAdapter.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scene_action);

        mContext = this;

        aq = new AQuery(mContext);

        quavonexAPI = new QuavonexAPI(aq, mContext, this);

        if (viewHolder == null) {

            viewHolder = new ViewHolder();

        }

        initView();

        initListener();

        initAdapter();


        initMode();

        initSeekbars();

        initImage();

        initColor();

        // Reads the Intent, shows the bars that fit the device type and, when editing, restores
        // the saved parts into the flags, adapters and colour.
        getData();

        // Runs last so that it sees the open flags restored by getData.
        updateDoneBtn();



    }

    /**
     * Two paths depend on the boolean extra "isCreate": create mode only stores the ids, while
     * edit mode parses the "actions" JSON and restores each key it finds. Any exception, such as
     * malformed JSON, is printed and stops the restore at that point, so the parts already applied
     * stay applied.
     */
    private void getData() {

        if (getIntent() != null) {

            Bundle bundle = getIntent().getExtras();

            try {

                if (bundle != null) {

                    Bundle extras = getIntent().getExtras();

                    deviceName = extras.getString("device_name") ;

                    deviceId = extras.getString("device_id");

                    if(deviceId == null || deviceId.isEmpty())

                        finish();

                    // Only a 15-character id is classified; the two characters at index 5 and 6
                    // are passed to DeviceManager.checkDeviceType. For any other length, or a type
                    // name not matched below, all four bars keep their layout visibility.
                    if (deviceId != null && deviceId.length() == 15) {

                        switch (DeviceManager.checkDeviceType(deviceId.substring(5, 7))) {

                            case "Socket":

                                viewHolder.power_bar.setVisibility(View.VISIBLE);

                                viewHolder.local_alert_bar.setVisibility(View.VISIBLE);

                                viewHolder.mode_bar.setVisibility(View.GONE);

                                viewHolder.color_bar.setVisibility(View.GONE);

                                break;

                            case "Light":

                                viewHolder.power_bar.setVisibility(View.VISIBLE);

                                viewHolder.local_alert_bar.setVisibility(View.VISIBLE);

                                viewHolder.mode_bar.setVisibility(View.GONE);

                                viewHolder.color_bar.setVisibility(View.VISIBLE);

                                // For this app id, lights hide the local alert bar and clear its
                                // flag, so LOCAL_ALARM is never sent for them.
                                if (Common.AppID.equals("111")) {

                                    viewHolder.local_alert_bar.setVisibility(View.GONE);

                                    isLocalAlertOpen = false;

                                }

                                break;

                            case "Sensor":

                                viewHolder.power_bar.setVisibility(View.GONE);

                                viewHolder.local_alert_bar.setVisibility(View.VISIBLE);

                                viewHolder.mode_bar.setVisibility(View.VISIBLE);

                                viewHolder.color_bar.setVisibility(View.GONE);

                                break;

                        }

                    }


                    if(deviceName != null )

                        viewHolder.device_name.setText(deviceName);

                    if( bundle.getBoolean("isCreate") ){

                        isCreate = true ;

                        user_device_id = bundle.getString("user_device_id");

                        scene_id = bundle.getString("scene_id");

                        bundle.get("device_type");

                        if(user_device_id == null || user_device_id.isEmpty())

                            finish();


                    }

                    else{

                        // Edit mode: the saved action arrives as a JSON string whose keys match
                        // those written by jsonCompose.
                        action_id = bundle.getString("action_id");

                        actions = bundle.getString("actions");

                        scene_id = bundle.getString("scene_id");

                        Log.v("actions", actions);

                        if(actions != null && !actions.isEmpty()){

                            actionsJson = new JSONObject(actions);

                            if(!actionsJson.isNull("POWER")){

                                isPowerOpen = true ;

                                String power = actionsJson.getString("POWER");

                                // Maps the reverse of jsonCompose: "01" selects row 0 and "00"
                                // selects row 1. Any other value falls back to row 0, which is
                                // later sent as "01".
                                switch (power){

                                    case "01":

                                        powerAdapter.setActivedItem(0);

                                        break;

                                    case "00":


                                        powerAdapter.setActivedItem(1);

                                        break;

                                    default: powerAdapter.setActivedItem(0);


                                }

                                setPowerUI();

                            }


                            if(!actionsJson.isNull("SENSOR_MODE")){

                                isModeOpen =true ;

                                String sensor_mode  = actionsJson.getString("SENSOR_MODE");

                                int modeIndex = -1;

                                // Server names map to list positions ALERT 0, SAFE 1, SILENT 2,
                                // OFF 3. These must stay in step with the switch in jsonCompose.
                                // An unknown name leaves modeIndex at -1, which selects item 0.
                                switch (sensor_mode){

                                    case "SILENT":

                                        modeIndex = 2;

                                        break;

                                    case "ALERT":

                                        modeIndex = 0;

                                        break;

                                    case "SAFE":

                                        modeIndex = 1;

                                        break;

                                    case "OFF":

                                        modeIndex = 3;


                                }




                                switch (modeIndex){

                                    case 0:

                                        modeAdapter.setActivedItem(0);

                                        break;

                                    case 1:

                                        modeAdapter.setActivedItem(1);

                                        break;

                                    case 2:

                                        modeAdapter.setActivedItem(2);

                                        break;

                                    case  3 :
                                        modeAdapter.setActivedItem(3);

                                        break;

                                    default:modeAdapter.setActivedItem(0);

                                        break;


                                }

                                setModeUI();

                            }



                            // Marks the part as included; the separate isLocalAlert below holds
                            // its on or off value.
                            if(!actionsJson.isNull("LOCAL_ALARM")){

                                //true is on

                                isLocalAlertOpen = true ;

                                String localAlarm  = actionsJson.getString("LOCAL_ALARM");

                                int alarmState = -1;

                                // "01" means on and "02" means off, matching jsonCompose. Any
                                // other string ends up as off.
                                switch (localAlarm){

                                    case "01" : alarmState=0;break;

                                    case "02" : alarmState=1;break;


                                }

                                switch (alarmState){

                                    case 0:

                                        isLocalAlert = true ;

                                        break;

                                    case 1:

                                        isLocalAlert = false ;

                                        break;



                                    default:isLocalAlert = false;

                                        break;

                                }

                                setLocalAlertUI();
                                setLocalAlertImage();


                            }

                            // The saved string is kept as value, so pressing Done without touching
                            // the colour controls sends the same COLOR back unchanged.
                            if(!actionsJson.isNull("COLOR")){

                                isColorOpen = true ;


                                String color = actionsJson.getString("COLOR");

                                value = color;

                                // Only sets the channels and the preview circle; the arc and
                                // brightness bar keep their default positions.
                                RGBToProgress(color);

                            }

                            // Runs in edit mode whether or not COLOR was present, so the colour
                            // panel matches isColorOpen either way.
                            setColorUI();

                        }


                    }


                }

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

    }

    /**
     * Greys the Done text when no part is open and turns it white otherwise. The click handler
     * checks the flags again and shows a toast when nothing is selected.
     */
    private void updateDoneBtn(){

        if(!isColorOpen && !isLocalAlertOpen && !isPowerOpen && !isModeOpen){

            viewHolder.doneBtn.setTextColor(ContextCompat.getColor(mContext, R.color.Grey));

        }

        else{

            viewHolder.doneBtn.setClickable(true);

            viewHolder.doneBtn.setTextColor(ContextCompat.getColor(mContext, R.color.white));

        }


    }


    /**
     * Every lookup here is by id in activity_scene_action; the later init methods assume these
     * views exist.
     */
    private void initView() {

        viewHolder.title = (TextView)findViewById(R.id.scene_action_title);

        viewHolder.device_name = (TextView)findViewById(R.id.scene_action_device_title);

        viewHolder.backBtn = (ImageView) findViewById(R.id.scene_setting_backBtn);

        viewHolder.doneBtn = (TextView)findViewById(R.id.scene_action_doneBtn);

        viewHolder.power_switch = (ImageView) findViewById(R.id.scene_setting_power_switch);

        viewHolder.mode_switch = (ImageView) findViewById(R.id.scene_setting_mode_switch);

        viewHolder.local_alert_switch = (ImageView) findViewById(R.id.scene_setting_local_alert_switch);

        viewHolder.color_switch = (ImageView) findViewById(R.id.scene_setting_color_switch);

        viewHolder.mode_list = (RecyclerView) findViewById(R.id.scene_setting_mode_list);

        viewHolder.power_list = (RecyclerView) findViewById(R.id.scene_setting_power_list);

        viewHolder.power_bar = (LinearLayout) findViewById(R.id.scene_setting_power_bar);

        viewHolder.mode_bar = (LinearLayout) findViewById(R.id.scene_setting_mode_bar);

        viewHolder.local_alert_bar = (LinearLayout) findViewById(R.id.scene_setting_local_alert_bar);

        viewHolder.color_bar = (LinearLayout) findViewById(R.id.scene_setting_color_bar);

        viewHolder.local_alert_image = (ImageView) findViewById(R.id.scene_setting_local_alert);

        viewHolder.local_alert_toggle = (ImageView) findViewById(R.id.scene_setting_local_alert_toggle);

        viewHolder.local_alert_ll = (LinearLayout) findViewById(R.id.scene_setting_local_alert_ll);

        viewHolder.color_layout = (FrameLayout) findViewById(R.id.scene_setting_color_layout);

        viewHolder.currentColor = (ImageView) findViewById(R.id.scene_setting_current_color);

        viewHolder.mSeekBar = (SeekBar) findViewById(R.id.fragment_light_color_seekBar);

        viewHolder.mSeekArc = (SeekArc) findViewById(R.id.fragment_light_color_seekArc);

        viewHolder.whiteLight = (ImageView) findViewById(R.id.fragment_light_color_white_light);

        viewHolder.color_edit = (ImageView) findViewById(R.id.color_setting_edit);

        viewHolder.color_edit.setOnClickListener(this);

        // The arc thumb stays hidden until the user starts dragging; onStartTrackingTouch shows
        // it.
        viewHolder.mSeekArc.setThumbVisible(false);

        viewHolder.presetColorLayout = (LinearLayout) findViewById(R.id.preset_color_layout);

        viewHolder.preset1 = (ImageView) findViewById(R.id.preset_color_button1);

        viewHolder.preset2 = (ImageView) findViewById(R.id.preset_color_button2);

        viewHolder.preset3 = (ImageView) findViewById(R.id.preset_color_button3);

        viewHolder.preset4 = (ImageView) findViewById(R.id.preset_color_button4);




    }

    /**
     * All these views share this activity's onClick, which dispatches on the view id.
     */
    private void initListener() {

        if (viewHolder.power_switch != null)

            viewHolder.power_switch.setOnClickListener(this);

        if (viewHolder.mode_switch != null)

            viewHolder.mode_switch.setOnClickListener(this);

        if (viewHolder.local_alert_switch != null)

            viewHolder.local_alert_switch.setOnClickListener(this);

        if (viewHolder.color_switch != null)

            viewHolder.color_switch.setOnClickListener(this);

        if (viewHolder.local_alert_ll != null)

            viewHolder.local_alert_ll.setOnClickListener(this);

        if (viewHolder.doneBtn != null)

            viewHolder.doneBtn.setOnClickListener(this);

        if(viewHolder.backBtn != null)

            viewHolder.backBtn.setOnClickListener(this);




    }

    /**
     * Both adapters start with row 0 selected. Each list gets its own divider decoration, and
     * scrolling is switched off so that the lists sit inside the page's own scrolling.
     */
    private void initAdapter(){

        powerAdapter = new SceneActionTypeAdapter(mContext, 0, SceneActionTypeAdapter.AdapterType.PowerSetting);

        modeAdapter = new SceneActionTypeAdapter(mContext,0, SceneActionTypeAdapter.AdapterType.ModeSetting);

        if (viewHolder.mode_list != null) {

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);


            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(mContext, R.drawable.divider));

            viewHolder.mode_list.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));

            viewHolder.mode_list.setScrollContainer(false);

            viewHolder.mode_list.setNestedScrollingEnabled(false);

            viewHolder.mode_list.addItemDecoration(dividerItemDecoration);

            viewHolder.mode_list.setAdapter(modeAdapter);

        }


        if (viewHolder.power_list != null) {

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);


            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(mContext, R.drawable.divider));

            viewHolder.power_list.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));

            viewHolder.power_list.setScrollContainer(false);

            viewHolder.power_list.setNestedScrollingEnabled(false);

            viewHolder.power_list.addItemDecoration(dividerItemDecoration);

            viewHolder.power_list.setAdapter(powerAdapter);

        }

    }

    /**
     * Shows the power list only while power is part of the action; the adapter keeps its selection
     * while the list is hidden.
     */
    private void setPowerUI(){

        if (viewHolder.power_switch != null) {

            viewHolder.power_switch.setImageResource(isPowerOpen ? R.drawable.switch_on : R.drawable.switch_off);


        }

        if (viewHolder.power_list != null) {

            viewHolder.power_list.setVisibility(isPowerOpen ? View.VISIBLE : View.GONE);

        }


    }

    private void setModeUI(){

        if (viewHolder.mode_switch != null) {

            viewHolder.mode_switch.setImageResource(isModeOpen ? R.drawable.switch_on : R.drawable.switch_off);
        }

        if (viewHolder.mode_list != null) {

            viewHolder.mode_list.setVisibility(isModeOpen ? View.VISIBLE : View.GONE);

        }

    }

    private void setLocalAlertUI(){

        if (viewHolder.local_alert_switch != null) {

            viewHolder.local_alert_switch.setImageResource(isLocalAlertOpen ? R.drawable.switch_on : R.drawable.switch_off);

        }

        if (viewHolder.local_alert_ll != null) {

            viewHolder.local_alert_ll.setVisibility(isLocalAlertOpen ? View.VISIBLE : View.GONE);

        }

    }

    /**
     * The tint and the tick or cross icon both reflect isLocalAlert, the alarm value that
     * jsonCompose sends.
     */
    private void setLocalAlertImage(){

        if (isLocalAlert) {

            viewHolder.local_alert_image.setColorFilter(ContextCompat.getColor(mContext, R.color.accent), PorterDuff.Mode.SRC_ATOP);

        } else {

            viewHolder.local_alert_image.setColorFilter(null);
        }

        viewHolder.local_alert_toggle.setImageResource(isLocalAlert ? R.drawable.tick : R.drawable.cross);

    }

    /**
     * The colour panel and the preview circle are shown and hidden together with the colour
     * switch.
     */
    private void setColorUI(){

        if(viewHolder.color_switch != null){

            viewHolder.color_switch.setImageResource(isColorOpen? R.drawable.switch_on: R.drawable.switch_off);

        }

        if(viewHolder.color_layout != null){

            viewHolder.color_layout.setVisibility(isColorOpen ? View.VISIBLE: View.GONE);

        }

        if(viewHolder.currentColor != null){

            viewHolder.currentColor.setVisibility(isColorOpen? View.VISIBLE: View.GONE);

        }

    }

    /**
     * Switch taps flip one open flag, refresh that part's views and the Done text. Preset taps set
     * the channels from a preset and rebuild value. Done sends the composed JSON.
     */
    @Override

    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.scene_action_doneBtn :

                Log.v("json", jsonCompose());

                Log.v("scene_id", scene_id);

                // Requires at least one open part; jsonCompose only adds keys for the open parts,
                // so this guarantees a non-empty object.
                if(isColorOpen || isModeOpen || isPowerOpen || isLocalAlertOpen){



                        String json = jsonCompose();



                        // isCreate comes from the Intent. Create mode posts with user_device_id,
                        // and edit mode updates with action_id.
                        if(isCreate)

                            quavonexAPI.createSceneAction(scene_id, user_device_id, json);

                        else{

                            Log.v("action_id", action_id);

                            quavonexAPI.updateSceneAction(scene_id, action_id, json);


                        }


                }

                else

                    Toast.makeText(mContext, R.string.scene_action_select_one, Toast.LENGTH_SHORT).show();

                break;

            case R.id.scene_setting_power_switch : {

                isPowerOpen = !isPowerOpen;

                setPowerUI();

                updateDoneBtn();

            }

            break;

            case R.id.scene_setting_mode_switch:

                isModeOpen = !isModeOpen;

                setModeUI();

                updateDoneBtn();

                break;

            case R.id.scene_setting_local_alert_switch:

                isLocalAlertOpen = !isLocalAlertOpen;

                setLocalAlertUI();

                updateDoneBtn();

                break;

            // Changes only the alarm value, not whether the alarm part is included, so the Done
            // state is not refreshed here.
            case R.id.scene_setting_local_alert_ll: {

                isLocalAlert = !isLocalAlert;

                setLocalAlertImage();

            }

            break;

            case R.id.scene_setting_color_switch:

                isColorOpen = !isColorOpen;

                setColorUI();

                updateDoneBtn();

                break;


            case R.id.scene_setting_backBtn :

                finish();

                break;




            // Each preset clears all four selections, loads its own hex colour into red, green and
            // blue, hides the arc thumb and recomputes value. For example, "#FF0CA8" gives red
            // 255, green 12 and blue 168.
            case R.id.preset_color_button1:

                Log.v("isSelected", ""+viewHolder.preset1.isSelected());

                clearSelectedColor();

                viewHolder.preset1.setSelected(viewHolder.preset1.isSelected() ? false : true);

                setHexStringToRGB(color1);

                viewHolder.mSeekArc.setThumbVisible(false);

                setRGBValue();


                break;

            case R.id.preset_color_button2:

                clearSelectedColor();

                viewHolder.preset2.setSelected(viewHolder.preset1.isSelected() ? false : true);

                setHexStringToRGB(color2);

                viewHolder.mSeekArc.setThumbVisible(false);

                setRGBValue();


                break;

            case R.id.preset_color_button3:

                clearSelectedColor();

                viewHolder.preset3.setSelected(viewHolder.preset1.isSelected() ? false : true);

                setHexStringToRGB(color3);

                viewHolder.mSeekArc.setThumbVisible(false);

                setRGBValue();


                break;

            case R.id.preset_color_button4:

                clearSelectedColor();

                viewHolder.preset4.setSelected(viewHolder.preset1.isSelected() ? false : true);


                setHexStringToRGB(color4);

                viewHolder.mSeekArc.setThumbVisible(false);

                setRGBValue();


                break;

        }

    }

    /**
     * Both create and update close the screen when they succeed; other success codes are ignored.
     */
    @Override
    public void onSuccess(QuavonexAPI.QuavonexAPICallback successCode) {

        switch (successCode) {

            case onCreateAction:

                finish();

                break;

            case onUpdateAction:

                finish();

                break;
        }

    }

    @Override
    public void onSuccessWithJson(QuavonexAPI.QuavonexAPICallback successCode, JSONObject result) {


    }

    /**
     * Failures leave the screen open with its current state, so the user can press Done again.
     */
    @Override
    public void onFail(QuavonexAPI.QuavonexAPICallback errorCode) {


    }


    /**
     * Holds every view found in initView. Which ones are shown depends on the device type and the
     * open flags.
     */
    private class ViewHolder {

        ImageView backBtn, power_switch , mode_switch, local_alert_switch, local_alert_image ,  local_alert_toggle,  color_switch, currentColor, color_edit;

        ImageView whiteLight,  preset1, preset2, preset3, preset4 ;

        LinearLayout power_bar, mode_bar, local_alert_bar, color_bar, local_alert_ll, presetColorLayout;

        FrameLayout color_layout;

        SeekBar  mSeekBar ;

        SeekArc mSeekArc ;

        TextView title, doneBtn, device_name;


        RecyclerView mode_list, power_list ;



    }

    /**
     * white stays 0 in every path shown, so the last four characters of value are always "0000".
     */
    private void initMode() {

        viewHolder.mSeekArc.RGBMode(true);

        white = 0;

    }

    /**
     * Splits a progress of 0 to 1535 into six 256-step segments that move around the colour wheel
     * from red to yellow, green, cyan, blue, magenta and back toward red. For example, 300 is in
     * the second segment: green is 255, red is 255 - 44 = 211 and blue is 0. A progress of 1536 or
     * more leaves the channels unchanged.
     */
    public void progressToRGB(int progress) {

        white = 0;

        if (progress < 256) {

            red = 255;

            green = progress % 256;

            blue = 0;

        } else if (progress < 512) {

            green = 255;

            red = 255 - progress % 256;

            blue = 0;

        } else if (progress < 768) {

            green = 255;

            blue = progress % 256;

            red = 0;

        } else if (progress < 1024) {

            blue = 255;

            red = 0;

            green = 255 - progress % 256;

        } else if (progress < 1280) {

            red = progress % 256;

            green = 0;

            blue = 255;


        } else if (progress < 1536) {

            red = 255;

            green = 0;

            blue = 255 - progress % 256;


        }

    }

    /**
     * Scales a 0 to 255 channel linearly onto 0 to 22222 and writes it as four upper-case hex
     * digits. For example, 255 becomes 22222, which is "56CE", and 128 becomes 11154 after
     * truncation, which is "2B92".
     */
    public String getHexColorString(int colorValue) {

        float realvalue = (float) colorValue / 255 * 22222;

        return String.format("%04X", ((int) realvalue) & 0xffff);
    }

    /**
     * Masks to 16 bits and pads to four hex digits; for example, 11111 becomes "2B67".
     */
    public String getHexString(int value) {

        return String.format("%04X", (0xffff & value));
    }

    /**
     * Builds value as "02", then four hex digits each for red, green, blue, brightness and white,
     * for 22 characters in total. That is the length RGBToProgress requires.
     */
    public void setRGBValue() {

        // Once the arc has been touched, the brightness progress is halved before encoding; the
        // midpoint 11111 becomes 5555, which is "15B3".
        if (isEditingColor)

            value = "02" + getHexColorString(red) + getHexColorString(green) + getHexColorString(blue) + getHexString(viewHolder.mSeekBar.getProgress() / 2) + getHexString(white);

        else

            value = "02" + getHexColorString(red) + getHexColorString(green) + getHexColorString(blue) + getHexString(viewHolder.mSeekBar.getProgress()) + getHexString(white);

        // All-zero channels, as set by the white-light button, are previewed as white rather than
        // black.
        if (red == 0 && green == 0 && blue == 0) {

            viewHolder.currentColor.setColorFilter(Color.WHITE, PorterDuff.Mode.DST_ATOP);

        } else {

            viewHolder.currentColor.setColorFilter(Color.argb(255, red, green, blue), PorterDuff.Mode.DST_ATOP);


        }

        Log.v("value", value);



    }

    /**
     * The white-light button zeroes all four channels, so value carries a zero colour and the
     * preview shows white.
     */
    private void initImage() {

        viewHolder.whiteLight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                red = 0;

                green = 0;

                blue = 0;

                white = 0;

                // The bar is reset to its midpoint only if the arc had been touched, and before
                // isEditingColor is cleared, so setRGBValue below encodes the bar unhalved.
                if (isEditingColor)

                    viewHolder.mSeekBar.setProgress(11111);

                isEditingColor = false;

                viewHolder.mSeekArc.setThumbVisible(false);

                setRGBValue();


            }


        });


    }

    /**
     * Builds a 35-pixel oval filled with the current channels. Its bounds run from -35 to 35 on
     * both axes, which centres it on the origin.
     */
    private void setThumbColor() {

        shape = new ShapeDrawable(new OvalShape());

        shape.setIntrinsicHeight(35);

        shape.setIntrinsicWidth(35);

        shape.setBounds(new Rect(-35, -35, 35, 35));

        shape.getPaint().setColor(Color.rgb(red, green, blue));

        viewHolder.mSeekArc.setThumbImage(shape);

    }

    /**
     * Two controls drive the colour. Arc moves recompute the channels, value and thumb colour on
     * every progress change. The brightness bar only recomputes value when the finger lifts.
     */
    private void initSeekbars() {

        viewHolder.mSeekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {

                Log.v("progress", "" + progress);

                progressToRGB(progress);

                setRGBValue();

                setThumbColor();

            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {

                // From the first arc touch on, brightness is encoded halved; see setRGBValue.
                isEditingColor = true;

                seekArc.setThumbVisible(true);

                // A dragged colour no longer matches a preset, so all preset highlights are
                // cleared.
                clearSelectedColor();

            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {

            }
        });

        // The thumb image must be a BitmapDrawable for the cast below to work.
        Drawable d = getResources().getDrawable(R.drawable.wl_drag);

        Bitmap b = ((BitmapDrawable) d).getBitmap();

        Bitmap bitmapResized;

        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The thumb is sized from the screen width; on a 1080-pixel-wide screen it is 97 pixels
        // square.
        int thumbsize = (int) (dm.widthPixels * 0.09f);

        bitmapResized = Bitmap.createScaledBitmap(b, thumbsize, thumbsize, true);

        Drawable thumb = new BitmapDrawable(this.getResources(), bitmapResized);

        thumb.setBounds(0, 0, thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight());


        // The arc width is 5% of the screen width, and the padding is twice that on each side. On
        // a 1080-pixel screen that gives an arc width of 54 and padding of 108.
        int arcWidth = (int) (dm.widthPixels * 0.05f);

        viewHolder.mSeekArc.setArcWidth(arcWidth);

        viewHolder.mSeekArc.setPadding((int) (arcWidth * 2.0f), (int) (arcWidth * 2.0f), (int) (arcWidth * 2.0f), (int) (arcWidth * 2.0f));

        viewHolder.mSeekBar.setThumb(thumb);

        // The range matches the 0 to 22222 scale used for the colour channels, and the bar starts
        // at the midpoint 11111.
        viewHolder.mSeekBar.setMax(22222);

        viewHolder.mSeekBar.setProgress(11111);

        viewHolder.mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override

            public void onStopTrackingTouch(SeekBar seekBar) {

                // value is rebuilt only on release, so the intermediate positions of a drag are
                // not encoded.
                setRGBValue();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override

            public void onProgressChanged(SeekBar seekBar, int progress,

                                          boolean fromUser) {

            }

        });

    }

    /**
     * All four presets share one circle image, tinted with its own colour, and route taps to this
     * activity's onClick.
     */
    private void initColor(){

        viewHolder.preset1.setImageResource(R.drawable.circle_preset_color);

        viewHolder.preset1.setColorFilter(Color.parseColor(color1), PorterDuff.Mode.SRC_ATOP);

        viewHolder.preset2.setImageResource(R.drawable.circle_preset_color);

        viewHolder.preset2.setColorFilter(Color.parseColor(color2), PorterDuff.Mode.SRC_ATOP);

        viewHolder.preset3.setImageResource(R.drawable.circle_preset_color);

        viewHolder.preset3.setColorFilter(Color.parseColor(color3), PorterDuff.Mode.SRC_ATOP);

        viewHolder.preset4.setImageResource(R.drawable.circle_preset_color);

        viewHolder.preset4.setColorFilter(Color.parseColor(color4), PorterDuff.Mode.SRC_ATOP);


        viewHolder.preset1.setOnClickListener(this);
        viewHolder.preset2.setOnClickListener(this);
        viewHolder.preset3.setOnClickListener(this);
        viewHolder.preset4.setOnClickListener(this);

    }

    /**
     * Strips any '#' and reads three two-digit hex pairs. Strings that are not six characters long
     * after stripping leave the channels unchanged, and non-hex digits throw
     * NumberFormatException.
     */
    private void setHexStringToRGB(String value){

        value = value.replaceAll("#","");

        if(value.length() == 6){

            //to int

            red = Integer.parseInt(value.substring(0,2), 16);

            green = Integer.parseInt(value.substring(2,4), 16);

            blue = Integer.parseInt(value.substring(4,6), 16);

        }

    }

    /**
     * Adds one key per open part: POWER, SENSOR_MODE, LOCAL_ALARM and COLOR. For example, power
     * row 0 plus an open alarm set to off gives {"POWER":"01","LOCAL_ALARM":"02"}.
     */
    private String jsonCompose(){

        try{

            JSONObject data = new JSONObject();

            if(isPowerOpen){


                // Row 0 of the power list maps to "01", and every other row maps to "00".
                data.put("POWER", powerAdapter.getActived() == 0 ? "01": "00");

                //on: 01

                //off: 00


            }

            if(isModeOpen){



                // Positions 0 to 3 map to ALERT, SAFE, SILENT and OFF, the inverse of the mapping
                // in getData. Any other position adds no SENSOR_MODE key.
                switch (modeAdapter.getActived()){

                    case 0:data.put("SENSOR_MODE", "ALERT");break;

                    case 1:data.put("SENSOR_MODE", "SAFE");break;

                    case 2:data.put("SENSOR_MODE", "SILENT");break;

                    case 3:data.put("SENSOR_MODE", "OFF");break;

                }

            }

            if(isLocalAlertOpen){


                data.put("LOCAL_ALARM", isLocalAlert ?  "01": "02");  //01 is on, 02 is off


            }


            // value always holds something here, either the initial string, the saved COLOR, or
            // the last setRGBValue result.
            if(isColorOpen && value != null)

                data.put("COLOR", value);

            return data.toString();

        }

        catch (Exception e){

            e.printStackTrace();

        }

        // Reached only when building the JSON throws.
        return null;
    }


    /**
     * Reverses getHexColorString for the first three four-digit fields after the two-character
     * prefix. Brightness and white are ignored.
     */
    public void RGBToProgress(String data){

        // Any length other than 22 skips parsing, so the channels keep their earlier values (zero
        // at start) and the preview shows white.
        if(data.length() == 22){

            data = data.substring(2,22);

            String r = data.substring(0,4);

            String g = data.substring(4,8);

            String b = data.substring(8,12);

            // Integer division truncates, so channels may come back one lower than they were
            // encoded. For example, 128 encodes as 11154, and 11154 * 255 / 22222 is 127.
            red = (Integer.parseInt(r,16)*255)/22222;

            green = (Integer.parseInt(g,16)*255)/22222;

            blue = (Integer.parseInt(b,16)*255)/22222;

        }

        Log.v("r", "" +red);

        Log.v("g","" +green);

        Log.v("b", "" +blue);

        // Loads the bordered circle before tinting, because the tint is applied with DST_ATOP over
        // this image.
        viewHolder.currentColor.setImageResource(R.drawable.circle_with_border);

        if (red == 0 && green == 0 && blue == 0) {

            viewHolder.currentColor.setColorFilter(Color.WHITE, PorterDuff.Mode.DST_ATOP);

        } else {

            viewHolder.currentColor.setColorFilter(Color.argb(255, red, green, blue), PorterDuff.Mode.DST_ATOP);


        }

    }


    /**
     * Called by each preset tap and at the start of an arc drag, so at most one preset is
     * highlighted at a time.
     */
    private void clearSelectedColor(){

        viewHolder.preset1.setSelected(false);

        viewHolder.preset2.setSelected(false);

        viewHolder.preset3.setSelected(false);

        viewHolder.preset4.setSelected(false);

    }
}
