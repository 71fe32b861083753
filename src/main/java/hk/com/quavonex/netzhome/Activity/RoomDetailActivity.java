/*
 * Shows one room's detail screen: its name, icon and background image, plus three expandable lists
 * of the room's sensors, sockets and lights, with group actions for each list. onCreate finds the
 * room by the "roomId" extra among the rooms the API helper returns, builds the views and
 * adapters, and fills the lists. onResume reloads the room, redraws it, and starts a repeating
 * refresh that pulls the device lists again from the shared DeviceManager until onPause. The three
 * device lists are shared with their adapters and are cleared and refilled in place. Edits such as
 * rename, icon, photo, power and sensor mode go out through the API helper or API_Resources. Their
 * results come back through the Callback methods, onActivityResult and an AJAX callback, which
 * update currentRoom and the views.
 */
package hk.com.quavonex.netzhome.Activity;

import UI.Layout_Tools.UIListeners;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.theartofdev.edmodo.cropper.CropImage;

import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.Adapter.RoomDetailDeviceAdapter;
import hk.com.quavonex.netzhome.Api.QuavonexAPI;
import hk.com.quavonex.netzhome.Fragment.BubbleSelectIconFragment;
import hk.com.quavonex.netzhome.Fragment.RoomColorSetting;
import hk.com.quavonex.netzhome.Model.Common;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.Model.NexusDevice;
import hk.com.quavonex.netzhome.Model.PlaceGroupRoom;
import hk.com.quavonex.netzhome.common.API_Resources;
import hk.com.quavonex.netzhome.common.ImageUtils;
import hk.com.quavonex.netzhome.common.StringUtils;
import hk.com.quavonex.netzhome.utils.RenameDialog;
import hk.com.quavonex.netzhome.utils.SPUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class RoomDetailActivity extends LocalizationActivity implements QuavonexAPI.Callback, View.OnClickListener{


    /**
     * Default background drawable, picked in onCreate from Common.AppID and drawn whenever the
     * room has no usable image path or file.
     */
    int imageResId;
    ViewHolder viewHolder;
    Context mContext;
    AQuery aq;
    /**
     * Room id from the launching intent, kept so onResume can look the room up again in the rooms
     * list.
     */
    String currentRoomId;
    PlaceGroupRoom currentRoom;
    LinearLayoutManager sensorLayoutManager, socketLayoutManager, lightLayoutManager;
    ArrayList<PlaceGroupRoom> rooms;
    /**
     * Lists handed to the three adapters in initAdapter; refreshDevices clears and refills them
     * rather than reassigning, so the adapters keep seeing the same list objects.
     */
    ArrayList<NexusDevice> sensors, sockets, lights;
    RoomDetailDeviceAdapter sensor_adapter, socket_adapter, light_adapter;
    /**
     * Last uploaded image as a Base64 JPEG string, written on the AsyncTask worker thread in
     * importImage.
     */
    String base64_roomImage;
    /**
     * URI picked while read-storage permission was still missing; onRequestPermissionsResult
     * starts the crop from it once the permission is granted.
     */
    Uri mCropImageUri;
    /**
     * Room icon index: parsed from the room type in setRoom, set by setIcon before the update
     * request, and read back in onSuccess to redraw the icon.
     */
    int iconNum;
    QuavonexAPI quavonexAPI;
    Intent intent;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_detail);
        mContext = this;
        aq = new AQuery(mContext);
        quavonexAPI = new QuavonexAPI(aq, mContext, this);
        intent = getIntent();
        if(intent != null){
            // A missing extras bundle, a null room list or a room whose id is null throws here;
            // the exception is caught and currentRoom stays null, so the activity finishes below.
            try {
                rooms = quavonexAPI.getRooms();
                Bundle bundle = intent.getExtras();
                currentRoomId = bundle.getString("roomId");
                // The loop has no break, so with duplicate ids the last matching room wins.
                for(PlaceGroupRoom r: rooms){
                    if(r.getId().equals(currentRoomId))
                        currentRoom = r;
                }
            } catch (NullPointerException e){
                e.printStackTrace();
            }
        }
        // When the room is not found, finish() is called and the else branch is skipped, so
        // viewHolder, the listeners and the adapters are never built.
        if(currentRoom == null)
            finish();
        else{
            // AppID "112" and "115" use the home background; any other value falls to the device
            // background.
            switch (Common.AppID){
                case "112":
                case "115":
                    imageResId = R.drawable.home_background;
                    break;
                default:
                    imageResId = R.drawable.device_background;
                    break;
            }
            // The lists must exist before initAdapter runs, because it passes these same objects
            // to the adapters.
            if(sensors == null)
                sensors = new ArrayList<>();
            if(sockets == null)
                sockets = new ArrayList<>();
            if(lights == null)
                lights = new ArrayList<>();
            // Order matters: initView creates viewHolder, which initListener and initAdapter read,
            // and refreshDevices then fills the lists the adapters already hold.
            initView();
            initListener();
            initAdapter();
            refreshDevices(false);
            // The colour filter is set once here and stays on the image view for every later
            // picture drawn into it.
            if(viewHolder.imageView != null)
                viewHolder.imageView.setColorFilter(ContextCompat.getColor(mContext, R.color.device_image_filter_color));
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // reapply the selected locale to the base context
        Locale locale = getCurrentLanguage();
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;

        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // The rooms tab may have reloaded the rooms since (and the room may have been edited in
        // that list), so the room is taken from the list again.
        PlaceGroupRoom latest = quavonexAPI.getRoomById(currentRoomId);
        // A null lookup keeps the previous room object, so the screen still shows the room it had.
        if(latest != null)
            currentRoom = latest;
        // setRoom redraws name, icon and image, and also calls refreshDevices(false).
        setRoom();

        //set timer
        AQUtility.removePost(refreshRunnable);
        // The removePost first keeps a single copy of the runnable queued; posting without delay
        // makes the first forced refresh run at once on resume.
        AQUtility.post(refreshRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //stop timer
        AQUtility.removePost(refreshRunnable);
    }
    /**
     * A runnable that refreshes the devices every 7 seconds
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Passing true makes the shared manager update its device list before the room's
            // devices are read.
            refreshDevices(true);
            //set timer
            AQUtility.removePost(refreshRunnable);
            // Each run schedules the next one 7000 ms later; the removePost in onPause breaks this
            // chain.
            AQUtility.postDelayed(refreshRunnable, 7000);
        }
    };

    /**
     * Hides all three lists, skipping any list the layout does not contain.
     */
    private void hideRecyclerView(){
        if (viewHolder.sensor_recyclerView != null)
            viewHolder.sensor_recyclerView.setVisibility(View.GONE);
        if (viewHolder.socket_recyclerView != null)
            viewHolder.socket_recyclerView.setVisibility(View.GONE);
        if (viewHolder.light_recyclerView != null)
            viewHolder.light_recyclerView.setVisibility(View.GONE);
    }

    private void setRoom(){

        if(currentRoom != null){
            // parseInt throws NumberFormatException when the type is null or not a number; a type
            // of "3" gives icon index 3.
            iconNum = Integer.parseInt(currentRoom.getType());
            Glide.with(mContext).load("").fitCenter()
                    .placeholder(PlaceGroupRoom.getRoomIcon(iconNum)).into(viewHolder.chooseIcon);


            viewHolder.title.setText(currentRoom.getName());
            String path = currentRoom.getImage();
            // A non-null path whose file is missing draws the default background and asks the
            // server for the room again; onSuccess(onViewRoom) then calls setRoom once more. A
            // null path just sets the default picture.
            if(path != null) {
                File imageFile = new File(path);
                if(viewHolder.imageView != null) {
                    if (!imageFile.exists()) {
                        Log.v("imageFile", "" + path);
                        Glide.with(mContext).load(imageResId).centerCrop()
                                .placeholder(imageResId).into(viewHolder.imageView);

                        //request the room details again
                        quavonexAPI.viewPlaceGroupRoom(currentRoom.getGroupId(), currentRoom.getId());
                    } else {
                        Log.v("imageFile_With_path", "" + path);
                        // An earlier default-picture load on the view is cancelled first.
                        Glide.clear(viewHolder.imageView);
                        // The file is decoded to a Bitmap and set on the view by the SimpleTarget
                        // callback, rather than by Glide binding to the view itself.
                        Glide.with(mContext).load(path)
                                .asBitmap()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        viewHolder.imageView.setImageBitmap(resource);
                                    }
                                });
                    }
                }
            }
            else{
                Log.v("imageFile", "setDefaultImage");
                setDefaultImage();
            }
        }
        else
            finish();

        // This runs even after finish() above; with no room, refreshDevices only makes sure the
        // lists exist and reads nothing.
        refreshDevices(false);
    }

    //refresh devices and change device numbers
    public void refreshDevices(boolean isRefresh){
        // true is the timer path, where the manager updates first; false reads what the manager
        // already holds, as after setRoom or a power change.
        if(isRefresh)
            DeviceManager.getSharedManager().updateDeviceList();

        //initialize the three device arrays if missing
        if(sensors == null)
            sensors = new ArrayList<NexusDevice>();
        if(sockets == null)
            sockets = new ArrayList<NexusDevice>();
        if(lights == null)
            lights = new ArrayList<NexusDevice>();

        // With no room, nothing is read and the counts on screen stay as they were.
        if(DeviceManager.getSharedManager() != null && currentRoom != null) {
            //set the array list of three devices from DeviceManager by room id

            if (sensor_adapter != null) {
                sensors.clear();
                // Sensors come from wtRoomDefined, sockets from wpRoomDefined and lights from
                // wlRoomDefined, each given the room id; the adapter is then notified to redraw.
                for (NexusDevice device : DeviceManager.getSharedManager().wtRoomDefined(currentRoom.getId())) {
                    sensors.add(device);
                }
                Log.v("sensors", DeviceManager.getSharedManager().wtRoomDefined(currentRoom.getId()).toString());
                sensor_adapter.notifyDataSetChanged();
            }
            if (socket_adapter != null) {
                sockets.clear();
                for (NexusDevice device : DeviceManager.getSharedManager().wpRoomDefined(currentRoom.getId())) {
                    sockets.add(device);
                }
                socket_adapter.notifyDataSetChanged();
            }
            if (light_adapter != null) {
                lights.clear();
                for (NexusDevice device : DeviceManager.getSharedManager().wlRoomDefined(currentRoom.getId())) {
                    lights.add(device);
                }
                light_adapter.notifyDataSetChanged();
            }
            Log.v("currentRoomId", currentRoom.getId());
            // Counts are recomputed from the list sizes even when some adapter was missing.
            setDeviceNumbers();
        }
    }

    /**
     * Each adapter gets its own list, a type label and the room id; the drag callbacks do nothing.
     */
    private void initAdapter(){


        sensor_adapter = new RoomDetailDeviceAdapter(mContext, sensors, "Sensor", currentRoomId,
                new RoomDetailDeviceAdapter.OnStartDragListener(){

            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                // Do nothing
            }
        });
        if (viewHolder.sensor_recyclerView != null)
            viewHolder.sensor_recyclerView.setAdapter(sensor_adapter);

        light_adapter = new RoomDetailDeviceAdapter(mContext, lights, "Light", currentRoomId,
                new RoomDetailDeviceAdapter.OnStartDragListener(){

            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                // Do nothing
            }
        });
        if (viewHolder.light_recyclerView != null)
            viewHolder.light_recyclerView.setAdapter(light_adapter);

        socket_adapter = new RoomDetailDeviceAdapter(mContext, sockets, "Socket", currentRoomId,
                new RoomDetailDeviceAdapter.OnStartDragListener(){

            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                // Do nothing
            }
        });
        if (viewHolder.socket_recyclerView != null)
            viewHolder.socket_recyclerView.setAdapter(socket_adapter);
    }

    /**
     * Each count reads as the list size followed by the room_detail_devices string, for example 3
     * sockets give "3 " plus that text; views missing from the layout are skipped.
     */
    private void setDeviceNumbers(){

        if (viewHolder.socket_num != null){
            String socketDevice = sockets.size()+" "+getResources().getString(R.string.room_detail_devices);
            viewHolder.socket_num.setText(socketDevice);
        }
        if (viewHolder.light_num != null){
            String lightDevice = lights.size()+" "+getResources().getString(R.string.room_detail_devices);
            viewHolder.light_num.setText(lightDevice);
        }
        if (viewHolder.sensor_num != null){
            String sensorDevice = sensors.size()+" "+getResources().getString(R.string.room_detail_devices);
            viewHolder.sensor_num.setText(sensorDevice);
        }
    }

    /**
     * Used when the room has no image path at all; skipped when the layout has no image view.
     */
    private void setDefaultImage(){
        if(viewHolder.imageView != null)
            viewHolder.imageView.setImageResource(imageResId);
    }

    /**
     * An existing viewHolder is reused; any id missing from the layout leaves its field null,
     * which is why later code checks each view before use.
     */
    private void initView(){
        if(viewHolder == null)
            viewHolder = new ViewHolder();
        viewHolder.leftBtn = (ImageView)findViewById(R.id.room_detail_leftBtn);
        viewHolder.rightBtn = (ImageView)findViewById(R.id.room_detail_rightBtn);
        viewHolder.backBtn = (ImageView)findViewById(R.id.room_detail_backBtn);
        viewHolder.addBtn = (ImageView)findViewById(R.id.room_detail_addBtn);
        viewHolder.editBtn = (ImageView)findViewById(R.id.room_detail_editBtn);
        viewHolder.imageView = (ImageView)findViewById(R.id.room_detail_image);
        viewHolder.title = (TextView)findViewById(R.id.room_detail_title);
        viewHolder.chooseIcon = (ImageView)findViewById(R.id.room_detail_icon);
        viewHolder.takePhoto = (ImageView)findViewById(R.id.room_detail_takePhoto);
        viewHolder.editTitle = (LinearLayout) findViewById(R.id.room_detail_title_ll);
        //socket layout
        viewHolder.socket_ll = (LinearLayout)findViewById(R.id.activity_room_detail_socket_ll);
        viewHolder.socket_num = (TextView)findViewById(R.id.room_detail_socket_num);
        viewHolder.socket_on = (ImageView)findViewById(R.id.room_detail_socket_on);
        viewHolder.socket_off = (ImageView)findViewById(R.id.room_detail_socket_off);
        viewHolder.socket_recyclerView = (RecyclerView)findViewById(R.id.room_detail_socket_recyclerView);
        viewHolder.socket_recyclerViewArrow = (ImageView) findViewById(R.id.socket_recyclerView_arrow);
        //light layout
        viewHolder.light_ll = (LinearLayout)findViewById(R.id.activity_room_detail_light_ll);
        viewHolder.light_num = (TextView)findViewById(R.id.room_detail_light_num);
        viewHolder.light_color = (ImageView)findViewById(R.id.room_detail_light_color_edit);
        viewHolder.light_on = (ImageView)findViewById(R.id.room_detail_light_on);
        viewHolder.light_off = (ImageView)findViewById(R.id.room_detail_light_off);
        viewHolder.light_recyclerView = (RecyclerView)findViewById(R.id.room_detail_light_recyclerView);
        viewHolder.light_recyclerViewArrow = (ImageView)findViewById(R.id.light_recyclerView_arrow);
        //sensor layout
        viewHolder.sensor_ll = (LinearLayout)findViewById(R.id.activity_room_detail_sensor_ll);
        viewHolder.sensor_num = (TextView)findViewById(R.id.room_detail_sensor_num);
        viewHolder.sensor_mode_alert = (ImageView)findViewById(R.id.room_detail_sensor_notification_mode_alert);
        viewHolder.sensor_mode_chime = (ImageView)findViewById(R.id.room_detail_sensor_notification_mode_chime);
        viewHolder.sensor_mode_silent = (ImageView)findViewById(R.id.room_detail_sensor_notification_mode_silent);
        viewHolder.sensor_mode_off = (ImageView)findViewById(R.id.room_detail_sensor_notification_mode_off);
        viewHolder.sensor_recyclerView = (RecyclerView)findViewById(R.id.room_detail_sensor_recyclerView);
        viewHolder.sensor_recyclerViewArrow = (ImageView) findViewById(R.id.sensor_recyclerView_arrow);

        sensorLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        socketLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        lightLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        //divider between the device items
        DividerItemDecoration itemDecorator = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);

        itemDecorator.setDrawable(ContextCompat.getDrawable(mContext, R.drawable.divider));
        if (viewHolder.sensor_recyclerView != null) {
            viewHolder.sensor_recyclerView.setLayoutManager(sensorLayoutManager);
            viewHolder.sensor_recyclerView.setScrollContainer(false);
            viewHolder.sensor_recyclerView.setNestedScrollingEnabled(false);
            viewHolder.sensor_recyclerView.addItemDecoration(itemDecorator);
        }
        if (viewHolder.socket_recyclerView != null) {
            viewHolder.socket_recyclerView.setLayoutManager(socketLayoutManager);
            viewHolder.socket_recyclerView.setScrollContainer(false);
            viewHolder.socket_recyclerView.setNestedScrollingEnabled(false);
            viewHolder.socket_recyclerView.addItemDecoration(itemDecorator);
        }
        if (viewHolder.light_recyclerView != null) {
            viewHolder.light_recyclerView.setLayoutManager(lightLayoutManager);
            viewHolder.light_recyclerView.setScrollContainer(false);
            viewHolder.light_recyclerView.setNestedScrollingEnabled(false);
            viewHolder.light_recyclerView.addItemDecoration(itemDecorator);
        }
    }

    /**
     * Each view present in the layout sends its clicks to onClick, which switches on the view id.
     */
    private void initListener(){
        if(viewHolder.leftBtn != null)
            viewHolder.leftBtn.setOnClickListener(this);
        if(viewHolder.rightBtn != null)
            viewHolder.rightBtn.setOnClickListener(this);
        if(viewHolder.backBtn != null)
            viewHolder.backBtn.setOnClickListener(this);
        if(viewHolder.addBtn != null)
            viewHolder.addBtn.setOnClickListener(this);
        if(viewHolder.editBtn != null)
            viewHolder.editBtn.setOnClickListener(this);
        if(viewHolder.socket_on != null)
            viewHolder.socket_on.setOnClickListener(this);
        if(viewHolder.socket_off != null)
            viewHolder.socket_off.setOnClickListener(this);
        if(viewHolder.socket_ll != null)
            viewHolder.socket_ll.setOnClickListener(this);
        if(viewHolder.light_color != null)
            viewHolder.light_color.setOnClickListener(this);
        if(viewHolder.light_on != null)
            viewHolder.light_on.setOnClickListener(this);
        if(viewHolder.light_off != null)
            viewHolder.light_off.setOnClickListener(this);
        if(viewHolder.light_ll != null)
            viewHolder.light_ll.setOnClickListener(this);
        if(viewHolder.sensor_mode_alert != null)
            viewHolder.sensor_mode_alert.setOnClickListener(this);
        if(viewHolder.sensor_mode_chime != null)
            viewHolder.sensor_mode_chime.setOnClickListener(this);
        if(viewHolder.sensor_mode_silent != null)
            viewHolder.sensor_mode_silent.setOnClickListener(this);
        if(viewHolder.sensor_mode_off != null)
            viewHolder.sensor_mode_off.setOnClickListener(this);
        if(viewHolder.sensor_ll != null)
            viewHolder.sensor_ll.setOnClickListener(this);
        if(viewHolder.editTitle != null)
            viewHolder.editTitle.setOnClickListener(this);
        if(viewHolder.takePhoto != null)
            viewHolder.takePhoto.setOnClickListener(this);
        if(viewHolder.chooseIcon != null)
            viewHolder.chooseIcon.setOnClickListener(this);

        //set colour for button
        UIListeners.setBtnOnTouch(mContext, R.color.transparent_gray, viewHolder.addBtn, viewHolder.backBtn,
                viewHolder.takePhoto, viewHolder.chooseIcon);
    }

    @Override
    public void onSuccess(QuavonexAPI.QuavonexAPICallback successCode) {
        // onViewRoom redraws the room after the server sent it again; onMultiPowerControl re-reads
        // the lists from the manager without forcing an update.
        switch (successCode){
            case onViewRoom:
                setRoom();
                break;
            case onMultiPowerControl:
                refreshDevices(false);
                break;
            case onUpdateRoom:
                Toast.makeText(mContext, R.string.room_detail_update_success, Toast.LENGTH_SHORT).show();
                // The icon is redrawn from iconNum, which setIcon sets before sending the update,
                // and kept as the room's type, so setRoom on resume shows it. An image upload also
                // ends here and leaves the icon unchanged.
                viewHolder.chooseIcon.setImageResource(PlaceGroupRoom.getRoomIcon(iconNum));
                currentRoom.setType(Integer.toString(iconNum));
                break;
            default:
                //do nothing
                break;
        }

    }

    /**
     * JSON results are not used by this screen.
     */
    @Override
    public void onSuccessWithJson(QuavonexAPI.QuavonexAPICallback successCode, JSONObject jsonObject) {

    }

    @Override
    public void onFail(QuavonexAPI.QuavonexAPICallback failCode) {
        switch (failCode){
            // A failed room request closes the screen; all other failures are ignored.
            case onFailViewRoom:
                finish();
                break;
            default:
                //do nothing
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int oldVisibility;
        int newVisibility;
        switch (v.getId()){
            case R.id.room_detail_backBtn:
                finish();
                break;
            case R.id.room_detail_addBtn:
                Intent intent = new Intent(this, AddDeviceToGroupActivity.class);
                // The add screen receives the room id under "room_id".
                intent.putExtra("room_id", currentRoom.getId());
                startActivity(intent);
                break;
            case R.id.room_detail_editBtn:
                intent = new Intent(this, AddRoomActivity.class);
                // The edit screen receives the group id, the room id and the isEdit flag set to
                // true.
                intent.putExtra("group_id", currentRoom.getGroupId());
                intent.putExtra("room_id", currentRoom.getId());
                intent.putExtra("isEdit", true);
                startActivity(intent);
                break;
            // Each mode button acts on all sensors of the room through multi_mode_control; the
            // chime button sends "SAFE".
            case R.id.room_detail_sensor_notification_mode_alert:
                multi_mode_control("ALERT");
                break;
            case R.id.room_detail_sensor_notification_mode_chime:
                multi_mode_control("SAFE");
                break;
            case R.id.room_detail_sensor_notification_mode_silent:
                multi_mode_control("SILENT");
                break;
            case R.id.room_detail_sensor_notification_mode_off:
                multi_mode_control("OFF");
                break;
            // The on and off buttons do nothing for an empty list; on sends "01" and off sends
            // "00" for the whole list, and onSuccess(onMultiPowerControl) then refreshes the
            // counts and lists.
            case R.id.room_detail_socket_on:
                if(sockets != null && sockets.size() > 0) {
                    quavonexAPI.multiPowerControl(sockets, "01");
                }
                break;
            case R.id.room_detail_socket_off:
                if(sockets != null && sockets.size() > 0) {
                    quavonexAPI.multiPowerControl(sockets, "00");
                }
                break;
            case R.id.room_detail_light_color_edit:
                if(lights != null && lights.size() > 0){
                    // The colour fragment gets all light ids from getMultiDeviceIdString. It is
                    // added over the content view on the back stack, so Back removes it.
                    RoomColorSetting roomColorSetting = RoomColorSetting.newInstance(
                            quavonexAPI.getMultiDeviceIdString(lights)
                    );
                    Bundle bundle = new Bundle();
                    bundle.putString("devices", getLightIds());
                    Log.v("devices", getLightIds());
                    getSupportFragmentManager().beginTransaction().add(android.R.id.content, roomColorSetting).addToBackStack(null).commit();
                }
                break;
            case R.id.room_detail_light_on:
                if(lights != null && lights.size() > 0) {
                    quavonexAPI.multiPowerControl(lights, "01");
                }
                break;
            case R.id.room_detail_light_off:
                if(lights != null && lights.size() > 0) {
                    quavonexAPI.multiPowerControl(lights, "00");
                }
                break;
            // Tapping a card header toggles its list between VISIBLE and GONE, and a list that was
            // INVISIBLE becomes VISIBLE. The arrow then follows the new state, showing room_expand
            // when visible and room_collapse when hidden.
            case R.id.activity_room_detail_socket_ll:
                oldVisibility = viewHolder.socket_recyclerView.getVisibility();
                viewHolder.socket_recyclerView.setVisibility(oldVisibility == View.VISIBLE? View.GONE : View.VISIBLE);
                newVisibility = viewHolder.socket_recyclerView.getVisibility();
                viewHolder.socket_recyclerViewArrow.setImageResource(newVisibility == View.VISIBLE? R.drawable.room_expand : R.drawable.room_collapse);
                break;
            case R.id.activity_room_detail_sensor_ll:
                oldVisibility = viewHolder.sensor_recyclerView.getVisibility();
                viewHolder.sensor_recyclerView.setVisibility(oldVisibility == View.VISIBLE? View.GONE : View.VISIBLE);
                newVisibility = viewHolder.sensor_recyclerView.getVisibility();
                viewHolder.sensor_recyclerViewArrow.setImageResource(newVisibility == View.VISIBLE? R.drawable.room_expand : R.drawable.room_collapse);
                break;
            case R.id.activity_room_detail_light_ll:
                oldVisibility = viewHolder.light_recyclerView.getVisibility();
                viewHolder.light_recyclerView.setVisibility(oldVisibility == View.VISIBLE? View.GONE : View.VISIBLE);
                newVisibility = viewHolder.light_recyclerView.getVisibility();
                viewHolder.light_recyclerViewArrow.setImageResource(newVisibility == View.VISIBLE? R.drawable.room_expand : R.drawable.room_collapse);
                break;
            case R.id.room_detail_title_ll:
                // The dialog gets the current name, room id and group id.
                RenameDialog renameDialog = new RenameDialog(mContext, aq, currentRoom.getName(), currentRoom.getId(), currentRoom.getGroupId(),
                        RenameDialog.RenameAPIType.RoomName, new RenameDialog.DialogInterface() {
                    @Override
                    public void onRename(String targetName) {
                        // The room keeps the new name too, so setRoom on resume shows it.
                        viewHolder.title.setText(targetName);
                        currentRoom.setName(targetName);
                    }
                });
                renameDialog.show();
                break;
            case R.id.room_detail_takePhoto:
                // The result of the picker comes back in onActivityResult with
                // PICK_IMAGE_CHOOSER_REQUEST_CODE.
                CropImage.startPickImageActivity(this);
                break;
            case R.id.room_detail_icon:
                BubbleSelectIconFragment bubbleSelectIconFragment = new BubbleSelectIconFragment();
                // The icon picker goes through the platform fragment manager, unlike the colour
                // fragment, and its back stack entry is named after its class.
                getFragmentManager().beginTransaction().add(android.R.id.content, bubbleSelectIconFragment).addToBackStack(BubbleSelectIconFragment.class.toString()).commit();
                break;
        }
    }

    /**
     * Collects the ids of lights whose isLost flag is false and joins them by stripping the list
     * brackets. For example, "[11, 12]" becomes "11, 12", and an empty list gives an empty string.
     */
    private String getLightIds(){
        ArrayList<String> list = new ArrayList<String>();
        for(NexusDevice l : lights){
            if(!l.isLost) {
                list.add(l.user_device_id);
            }
        }
        Log.v("list", list.toString());
        // Stripping brackets this way also removes any bracket that appears inside an id.
        return list.toString().replace("[", "").replace("]", "");
    }

    public void setIcon(int position){
        // iconNum is set before the request, so onSuccess(onUpdateRoom) draws the chosen icon;
        // only the type argument carries a value, and the name, image and last arguments are null.
        iconNum = position;
        quavonexAPI.updatePlaceGroupRoom(currentRoom.getGroupId(),
                currentRoom.getId(),
                null,
                Integer.toString(iconNum),
                null, null);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results from the picker or the cropper are ignored.
        if (resultCode == AppCompatActivity.RESULT_OK) {
            if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
                Uri imageUri = CropImage.getPickImageResultUri(this, data);

                // When storage permission is needed, the picked URI is kept in mCropImageUri and
                // request code 201 is used. In that case the crop starts from
                // onRequestPermissionsResult once the permission is granted.
                if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                    mCropImageUri = imageUri;
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
                    Log.v("crop", "requestPer");
                } else {
                    startCropImageActivity(imageUri);
                    Log.v("crop", "start");
                }
            }
            // The cropped file's path is handed to importImage, which shows and uploads it.
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                Uri resultUri = result.getUri();
                File file = new File(resultUri.getPath());
                importImage(resultUri.getPath(), file);
                Log.v("crop", "import");

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 201 matches the request code used in onActivityResult. A cancelled request gives an
        // empty grantResults, so no crop starts, and only the first result is checked because one
        // permission is asked for.
        if (requestCode == 201) {
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(mCropImageUri);
            }
        }
    }

    private void startCropImageActivity(Uri imageUri) {
        // The 4:3 crop matches the 480 by 360 thumbnail that importImage loads, since 480 / 360 =
        // 4 / 3.
        CropImage.activity(imageUri)
                .setAspectRatio(4, 3)
                .start(this);
    }

    //show the cropped image and upload it as the room image
    private void importImage(final String imagePath, final File imageFile) {
        // Decoding and encoding run on the worker thread; view updates and toasts are posted back
        // with runOnUiThread because views may only be touched on the main thread.
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                Bitmap image = null;
                // An empty path or a missing file leaves image null, so nothing is shown or
                // uploaded and only an error is logged.
                if (!StringUtils.isEmpty(imagePath) && imageFile.exists()) {
                    image = ImageUtils.loadImgThumbnail(imagePath, 480, 360);
                } else {
                    Log.e("crop", "Image File not exist!!!");
                }

                if (image != null) {
                    final Bitmap roomImage = image;

                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                viewHolder.imageView.setImageBitmap(roomImage);
                            }
                        });
                        // The bitmap is shown before the upload starts, and the thumbnail is
                        // stored on the room as soon as the request has been issued.
                        base64_roomImage = getEncoded64ImageStringFromBitmap(roomImage);
                        quavonexAPI.updatePlaceGroupRoom(currentRoom.getGroupId(),
                                currentRoom.getId(), null,
                                null, base64_roomImage, null);
                        currentRoom.setThumbnail(base64_roomImage);

                    } catch (Exception e) {
                        // Any exception from encoding or starting the request shows the
                        // upload-failure toast on the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.uploadFail, Toast.LENGTH_SHORT).show();
                            }
                        });
                        e.printStackTrace();
                    }
                } else {
                    Log.e("crop", "load image error");
                }
                // The result is not used; the task has no onPostExecute.
                return null;
            }
        }.execute();
    }

    public String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG quality 80 is used, and NO_WRAP keeps the Base64 text on one line with no line
        // breaks.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        byte[] byteFormat = stream.toByteArray();
        // get the base 64 string
        return Base64.encodeToString(byteFormat, Base64.NO_WRAP);
    }

    /* multi-control for mode of devices in each card
    * ARGUMENTS
    * control:   devices_mode
    * */
    public void multi_mode_control(final String control){
        // An empty sensor list sends no request.
        if(sensors.size()!=0) {
            // All sensor ids are sent in one call, with the user id read from preferences under
            // "USERID".
            API_Resources.multiControl_Mode(aq,
                    quavonexAPI.getMultiDeviceIdString(sensors),
                    SPUtils.getString(mContext, "USERID"), control,
                    new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            super.callback(url, object, status);
                            Log.v("multiControl_Mode", String.valueOf(object));
                            try {
                                // A null response or a missing resCode throws, the exception is
                                // caught, and the device modes stay unchanged.
                                switch (object.getString("resCode")) {
                                    // On "200" every sensor's individualMode is set locally to
                                    // match the control that was sent; any other code shows the
                                    // setFail toast.
                                    case "200":
                                        for (NexusDevice device : sensors) {
                                            switch (control) {
                                                case "ALERT":
                                                    device.individualMode = NexusDevice.DeviceIndividualMode.DEVICE_INDIVIDUAL_MODE_ALERT;
                                                    break;
                                                case "SAFE":
                                                    device.individualMode = NexusDevice.DeviceIndividualMode.DEVICE_INDIVIDUAL_MODE_SAFE;
                                                    break;
                                                case "SILENT":
                                                    device.individualMode = NexusDevice.DeviceIndividualMode.DEVICE_INDIVIDUAL_MODE_SILENT;
                                                    break;
                                                case "OFF":
                                                    device.individualMode = NexusDevice.DeviceIndividualMode.DEVICE_INDIVIDUAL_MODE_OFF;
                                                    break;
                                            }
                                        }
                                        //reload the data in RecyclerView after successfully change the mode
                                        sensor_adapter.notifyDataSetChanged();
                                        break;
                                    default:
                                        Toast.makeText(RoomDetailActivity.this, R.string.setFail, Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Holds the views found in initView; a field stays null when the layout lacks its id.
     */
    private class ViewHolder{
        ImageView leftBtn;
        ImageView rightBtn;
        ImageView backBtn;
        ImageView addBtn;
        ImageView editBtn;
        ImageView imageView;
        TextView title;
        ImageView chooseIcon;
        LinearLayout editTitle;
        ImageView takePhoto;
        //socket layout
        LinearLayout socket_ll;
        TextView socket_num;
        ImageView socket_on;
        ImageView socket_off;
        RecyclerView socket_recyclerView;
        ImageView socket_recyclerViewArrow;
        //light layout
        LinearLayout light_ll;
        TextView light_num;
        ImageView light_color;
        ImageView light_on;
        ImageView light_off;
        RecyclerView light_recyclerView;
        ImageView light_recyclerViewArrow;
        //sensor layout
        LinearLayout sensor_ll;
        TextView sensor_num;
        ImageView sensor_mode_alert;
        ImageView sensor_mode_chime;
        ImageView sensor_mode_silent;
        ImageView sensor_mode_off;
        RecyclerView sensor_recyclerView;
        ImageView sensor_recyclerViewArrow;
    }
}
