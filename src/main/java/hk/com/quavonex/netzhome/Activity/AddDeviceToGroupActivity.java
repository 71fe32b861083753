/*
 * Shows the devices that the DeviceManager singleton returns from wpUndefined, wlUndefined and
 * wtUndefined in three collapsible groups, and assigns the selected ones to the room given by the
 * room_id extra. onCreate reads the extras and builds the views and adapters over empty lists.
 * Each onResume refills those lists, clears the selection flags and hides the groups that do not
 * match the device_type extra. The selection lives in the singleton's shared flags; onItemClicked
 * shows its count in the title, and the back button, pause and resume all reset it. The Add button
 * sends one room-assignment request per selected device and closes the screen on the reply for the
 * last one.
 */
package hk.com.quavonex.netzhome.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import hk.com.quavonex.netzhome.Adapter.RecyclerAdapter_filter;
import hk.com.quavonex.netzhome.Api.QuavonexAPI;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.Model.NexusDevice;
import hk.com.quavonex.netzhome.Model.PlaceGroupRoom;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.common.API_Resources;
import hk.com.quavonex.netzhome.utils.SPUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class AddDeviceToGroupActivity extends LocalizationActivity implements View.OnClickListener, QuavonexAPI.Callback, RecyclerAdapter_filter.OnItemClickListener {

    /**
     * The activity itself, used as the Context for AQuery, the API wrapper, the layout managers
     * and the adapters.
     */
    Context mContext;

    // ===========================================================
    // Fields
    // ===========================================================
    ViewHolder viewHolder;
    /**
     * Built with this activity as its callback; here it turns roomId into thisRoom, and its
     * onAddDeviceToRoom success closes the screen.
     */
    QuavonexAPI quavonexAPI;
    AQuery aq;
    PlaceGroupRoom thisRoom;
    DeviceManager deviceManager;

    /**
     * Handed to the adapters in initRecyclerView; getDevices clears and refills these same list
     * objects in place instead of reassigning them, then notifies the adapters.
     */
    ArrayList<NexusDevice> sockets;
    ArrayList<NexusDevice> lights;
    ArrayList<NexusDevice> sensors;

    RecyclerAdapter_filter recyclerAdapter_socket;
    RecyclerAdapter_filter recyclerAdapter_light;
    RecyclerAdapter_filter recyclerAdapter_sensor;

    RecyclerView.LayoutManager layoutManager_socket;
    RecyclerView.LayoutManager layoutManager_light;
    RecyclerView.LayoutManager layoutManager_sensor;

    /**
     * The target room, from the room_id extra; onResume finishes the activity when this or the
     * room it resolves to is null.
     */
    String roomId;
    /**
     * From the device_type extra; "Light", "Socket" or "Sensor" makes hideUnused keep only that
     * group, while any other value or null leaves all three.
     */
    String deviceType;

    @Override
    public void onSuccess(QuavonexAPI.QuavonexAPICallback successCode) {
        // Only onAddDeviceToRoom is handled: the selection flags are reset before the activity
        // closes.
        switch (successCode) {
            case onAddDeviceToRoom:
                DeviceManager.getSharedManager().clearAllSharedFlag();
                finish();
                break;
        }
    }

    @Override
    public void onSuccessWithJson(QuavonexAPI.QuavonexAPICallback successCode, JSONObject json) {

    }

    @Override
    public void onFail(QuavonexAPI.QuavonexAPICallback failCode) {

    }

    /**
     * Rewrites the title from the singleton's selected count: with 3 selected it shows "3 "
     * followed by the room_detail_devices string, and with none it is blank.
     */
    @Override
    public void onItemClicked() {
        if(viewHolder.title != null) {
            if(DeviceManager.getSharedManager().getSharedCount()>0) {
                String title = DeviceManager.getSharedManager().getSharedCount() + " " + getResources().getString(R.string.room_detail_devices);
                viewHolder.title.setText(title);
            } else {
                viewHolder.title.setText("");
            }
        }
    }

    /**
     * Filled by initView and initRecyclerView through findViewById, so a field is null when the
     * layout lacks that id; the setup and refresh methods check for null before using one.
     */
    private class ViewHolder {

        ImageView backBtn;
        TextView title;
        TextView AddBtn;

        RecyclerView socketRecyclerView;
        RecyclerView lightRecyclerView;
        RecyclerView sensorRecyclerView;

        TextView socket_num;
        TextView light_num;
        TextView sensor_num;

        ImageView socket_arrow;
        ImageView light_arrow;
        ImageView sensor_arrow;

        LinearLayout socketTextLayout;
        LinearLayout lightTextLayout;
        LinearLayout sensorTextLayout;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_to_group);

        deviceManager = DeviceManager.getSharedManager();

        mContext = this;
        aq = new AQuery(mContext);
        // The API wrapper takes aq, so AQuery has to be created first.
        quavonexAPI = new QuavonexAPI(aq, mContext, this);

        Intent intent = getIntent();

        // A failure reading the extras, such as a missing bundle, calls finish(); that call does
        // not end onCreate, so the views are still built and onResume then sees a null roomId or
        // thisRoom.
        if (getIntent() != null) {
            try {
                roomId = intent.getExtras().getString("room_id");
                thisRoom = quavonexAPI.getRoomById(roomId);
                deviceType = intent.getExtras().getString("device_type");
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }

        initView();
        initRecyclerView();
    }

    /**
     * Runs after getDevices in onResume, so it overrides the size-based visibility for the two
     * groups that do not match deviceType.
     */
    private void hideUnused() {
        if (deviceType != null) {
            switch (deviceType) {
                case "Light":
                    if (viewHolder.sensorTextLayout != null) {
                        viewHolder.sensorTextLayout.setVisibility(View.GONE);
                    }
                    if (viewHolder.socketTextLayout != null) {
                        viewHolder.socketTextLayout.setVisibility(View.GONE);
                    }
                    break;
                case "Socket":
                    if (viewHolder.lightTextLayout != null) {
                        viewHolder.lightTextLayout.setVisibility(View.GONE);
                    }
                    if (viewHolder.sensorTextLayout != null) {
                        viewHolder.sensorTextLayout.setVisibility(View.GONE);
                    }
                    break;
                case "Sensor":
                    if (viewHolder.lightTextLayout != null) {
                        viewHolder.lightTextLayout.setVisibility(View.GONE);
                    }
                    if (viewHolder.socketTextLayout != null) {
                        viewHolder.socketTextLayout.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        // Makes the locale from getCurrentLanguage() the default and applies it to the base
        // context's resources before getDevices builds its count strings.
        Locale myLocale = getCurrentLanguage();
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        // finish() does not return from this method, so the selection reset and hideUnused below
        // still run.
        if (roomId == null || thisRoom == null) {
            finish();
        } else {
            getDevices();
        }
        DeviceManager.getSharedManager().clearAllSharedFlag();
        hideUnused();
    }

    // ===========================================================
    // Private
    // ===========================================================
    private void initView() {
        // Reuses an existing holder and refreshes its view references.
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
        }

        viewHolder.backBtn = (ImageView) findViewById(R.id.add_device_to_group_backBtn);
        viewHolder.AddBtn = (TextView) findViewById(R.id.add_device_to_group_AddBtn);
        if (viewHolder.AddBtn != null) {
            viewHolder.AddBtn.setOnClickListener(this);
        }

        if (viewHolder.backBtn != null) {
            viewHolder.backBtn.setOnClickListener(this);
        }
        viewHolder.socketTextLayout = (LinearLayout) findViewById(R.id.add_device_to_group_socket_layout);
        viewHolder.lightTextLayout = (LinearLayout) findViewById(R.id.add_device_to_group_light_layout);
        viewHolder.sensorTextLayout = (LinearLayout) findViewById(R.id.add_device_to_group_sensor_layout);

        // Clicking a group header toggles that group's list in onClick.
        if (viewHolder.socketTextLayout != null) {
            viewHolder.socketTextLayout.setOnClickListener(this);
        }
        if (viewHolder.lightTextLayout != null) {
            viewHolder.lightTextLayout.setOnClickListener(this);
        }
        if (viewHolder.sensorTextLayout != null) {
            viewHolder.sensorTextLayout.setOnClickListener(this);
        }

        viewHolder.title = (TextView) findViewById(R.id.add_device_to_group_title);

        viewHolder.socket_num = (TextView) findViewById(R.id.add_device_to_group_socket_num);
        viewHolder.light_num = (TextView) findViewById(R.id.add_device_to_group_light_num);
        viewHolder.sensor_num = (TextView) findViewById(R.id.add_device_to_group_sensor_num);

        viewHolder.socket_arrow = (ImageView) findViewById(R.id.socket_recyclerView_arrow);
        viewHolder.light_arrow = (ImageView) findViewById(R.id.light_recyclerView_arrow);
        viewHolder.sensor_arrow = (ImageView) findViewById(R.id.sensor_recyclerView_arrow);

    }

    private void initRecyclerView() {
        layoutManager_socket = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        layoutManager_light = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        layoutManager_sensor = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);

        if (sockets == null) {
            sockets = new ArrayList<>();
        }
        if (lights == null) {
            lights = new ArrayList<>();
        }
        if (sensors == null) {
            sensors = new ArrayList<>();
        }

        recyclerAdapter_socket = new RecyclerAdapter_filter(mContext, sockets, false, this);
        recyclerAdapter_light = new RecyclerAdapter_filter(mContext, lights, false, this);
        recyclerAdapter_sensor = new RecyclerAdapter_filter(mContext, sensors, false, this);

        viewHolder.socketRecyclerView = (RecyclerView) findViewById(R.id.add_device_to_group_recyclerView_socket);
        viewHolder.lightRecyclerView = (RecyclerView) findViewById(R.id.add_device_to_group_recyclerView_light);
        viewHolder.sensorRecyclerView = (RecyclerView) findViewById(R.id.add_device_to_group_recyclerView_sensor);

        // One divider decoration is shared by all three lists.
        DividerItemDecoration itemDecorator = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecorator.setDrawable(ContextCompat.getDrawable(mContext, R.drawable.divider));

        if (viewHolder.socketRecyclerView != null) {
            viewHolder.socketRecyclerView.setLayoutManager(layoutManager_socket);
            viewHolder.socketRecyclerView.setScrollContainer(false);
            viewHolder.socketRecyclerView.setNestedScrollingEnabled(false);
            viewHolder.socketRecyclerView.setAdapter(recyclerAdapter_socket);
            viewHolder.socketRecyclerView.addItemDecoration(itemDecorator);
        }

        if (viewHolder.lightRecyclerView != null) {
            viewHolder.lightRecyclerView.setLayoutManager(layoutManager_light);
            viewHolder.lightRecyclerView.setScrollContainer(false);
            viewHolder.lightRecyclerView.setNestedScrollingEnabled(false);
            viewHolder.lightRecyclerView.setAdapter(recyclerAdapter_light);
            viewHolder.lightRecyclerView.addItemDecoration(itemDecorator);
        }

        if (viewHolder.sensorRecyclerView != null) {
            viewHolder.sensorRecyclerView.setLayoutManager(layoutManager_sensor);
            viewHolder.sensorRecyclerView.setScrollContainer(false);
            viewHolder.sensorRecyclerView.setNestedScrollingEnabled(false);
            viewHolder.sensorRecyclerView.setAdapter(recyclerAdapter_sensor);
            viewHolder.sensorRecyclerView.addItemDecoration(itemDecorator);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_device_to_group_socket_layout:
                // Toggles the list first, then picks the arrow from the new state: a visible list
                // becomes GONE and shows room_collapse, and a hidden one becomes VISIBLE and shows
                // room_expand.
                viewHolder.socketRecyclerView.setVisibility(viewHolder.socketRecyclerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                viewHolder.socket_arrow.setImageResource(viewHolder.socketRecyclerView.getVisibility() == View.VISIBLE ? R.drawable.room_expand : R.drawable.room_collapse );
                break;
            case R.id.add_device_to_group_light_layout:
                viewHolder.lightRecyclerView.setVisibility(viewHolder.lightRecyclerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                viewHolder.light_arrow.setImageResource(viewHolder.lightRecyclerView.getVisibility() == View.VISIBLE ? R.drawable.room_expand : R.drawable.room_collapse);
                break;
            case R.id.add_device_to_group_sensor_layout:
                viewHolder.sensorRecyclerView.setVisibility(viewHolder.sensorRecyclerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                viewHolder.sensor_arrow.setImageResource(viewHolder.sensorRecyclerView.getVisibility() == View.VISIBLE ? R.drawable.room_expand : R.drawable.room_collapse);
                break;
            case R.id.add_device_to_group_backBtn:
                // Resets the selection in the singleton before closing.
                DeviceManager.getSharedManager().clearAllSharedFlag();
                finish();
                break;
            case R.id.add_device_to_group_AddBtn:
                // The ids are read once; with none selected, no request is sent and the screen
                // stays open.
                final ArrayList<String> selectedIds = DeviceManager.getSharedManager().getSelectedDevice();
                if (selectedIds != null && selectedIds.size() > 0) {
                    for (int i = 0; i < selectedIds.size(); i++) {
                        // Captured so each reply knows which position in selectedIds it answers.
                        final int index = i;
                        // One request per device, using the user id stored under "USERID";
                        // requests are only issued here, and their replies come later through
                        // callback().
                        API_Resources.setDeviceRoomId(aq, SPUtils.getString(mContext, "USERID"), selectedIds.get(i), roomId, new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject object, AjaxStatus status) {
                                super.callback(url, object, status);
                                try {
                                    // On resCode "200" only the local device record gets the new
                                    // room. Other codes, a missing code and no reply show a toast,
                                    // and processing continues.
                                    if (object != null && object.optString("resCode").equals("200")) {
                                        DeviceManager.getSharedManager().getDeviceByID(selectedIds.get(index)).setRoomId(roomId);
                                    } else {
                                        Toast.makeText(mContext, R.string.camera_server_error, Toast.LENGTH_LONG).show();
                                    }
                                    if(selectedIds.size()<1) {
                                        finish();
                                    } else {
                                        // Closing depends on the index, not on a count of replies:
                                        // with 3 ids, the reply for index 2 closes the screen
                                        // whether or not the others have answered.
                                        if(index>=selectedIds.size()-1) {
                                            finish();
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                        // The device's shared flag is cleared right after its request is issued
                        // and before any reply, so the selection is consumed even if that request
                        // later fails.
                        DeviceManager.getSharedManager().getDeviceByID(selectedIds.get(i)).shared = false;
                    }
                }
                break;
        }
    }

    /**
     * Creates the lists if needed, then replaces their contents from the singleton; if
     * deviceManager is null the old contents stay, but visibility and counts are still recomputed.
     */
    private void getDevices() {
        if (sockets == null) {
            sockets = new ArrayList<>();
        }
        if (lights == null) {
            lights = new ArrayList<>();
        }
        if (sensors == null) {
            sensors = new ArrayList<>();
        }

        if (deviceManager != null) {
            sockets.clear();
            lights.clear();
            sensors.clear();

            sockets.addAll(deviceManager.wpUndefined());
            lights.addAll(deviceManager.wlUndefined());
            sensors.addAll(deviceManager.wtUndefined());

            if (recyclerAdapter_socket != null) {
                recyclerAdapter_socket.notifyDataSetChanged();
            }
            if (recyclerAdapter_light != null) {
                recyclerAdapter_light.notifyDataSetChanged();
            }
            if (recyclerAdapter_sensor != null) {
                recyclerAdapter_sensor.notifyDataSetChanged();
            }
        }

        if (viewHolder.socketTextLayout != null) {
            // A group with no devices is hidden entirely, so zero sensors hides the sensor header.
            viewHolder.socketTextLayout.setVisibility(sockets.size() == 0 ? View.GONE : View.VISIBLE);
        }
        if (viewHolder.lightTextLayout != null) {
            viewHolder.lightTextLayout.setVisibility(lights.size() == 0 ? View.GONE : View.VISIBLE );
        }
        if (viewHolder.sensorTextLayout != null) {
            viewHolder.sensorTextLayout.setVisibility(sensors.size() == 0 ? View.GONE : View.VISIBLE);
        }

        if (viewHolder.socket_num != null) {
            // Counts are read after the refill, so 2 sockets shows "2 " followed by the
            // room_detail_devices text.
            String number = sockets.size() + " " + getResources().getText(R.string.room_detail_devices);
            viewHolder.socket_num.setText(number);
        }
        if (viewHolder.light_num != null) {
            String number = lights.size() + " " + getResources().getText(R.string.room_detail_devices);
            viewHolder.light_num.setText(number);
        }
        if (viewHolder.sensor_num != null) {
            String number = sensors.size() + " " + getResources().getText(R.string.room_detail_devices);
            viewHolder.sensor_num.setText(number);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause drops the selection kept in the singleton, so a return through onResume starts
        // with nothing selected.
        DeviceManager.getSharedManager().clearAllSharedFlag();
    }

}
