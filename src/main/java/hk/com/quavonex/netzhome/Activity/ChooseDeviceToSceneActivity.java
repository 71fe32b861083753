/*
 * Lets the user pick one device to add as an action to the scene whose id arrives in the
 * "scene_id" extra, showing sockets, lights and sensors in three collapsible lists. onCreate
 * builds the views and binds one adapter to each list, and onResume fills the lists and starts a
 * refresh loop that reloads them every 7 seconds until onPause stops it. The device data and
 * selection flags live in the shared DeviceManager. Add asks it for the selected device and passes
 * that device's ids and name on to SceneActionActivity.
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
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import hk.com.quavonex.netzhome.Adapter.RecyclerAdapter_filter;
import hk.com.quavonex.netzhome.Api.QuavonexAPI;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.Model.NexusDevice;
import hk.com.quavonex.netzhome.R;

import java.util.ArrayList;
import java.util.Locale;

public class ChooseDeviceToSceneActivity extends LocalizationActivity implements View.OnClickListener, RecyclerAdapter_filter.OnItemClickListener {

    /**
     * Set to this activity in onCreate; used as the context for AQuery, the adapters and the
     * layout managers.
     */
    Context mContext;
    AQuery aq;
    ViewHolder viewHolder;
    /**
     * Read from the launching intent and forwarded unchanged to SceneActionActivity when Add
     * succeeds.
     */
    String scene_id;

    RecyclerAdapter_filter recyclerAdapter_socket, recyclerAdapter_light, recyclerAdapter_sensor;
    RecyclerView.LayoutManager layoutManager_socket,  layoutManager_light,  layoutManager_sensor;
    /**
     * The adapters are built over these list objects, so getDevices clears and refills them rather
     * than assigning new lists.
     */
    ArrayList<NexusDevice> sockets,  lights,  sensors;

    /**
     * The adapter callback carries no position or list, so all three adapters are notified rather
     * than only the one clicked.
     */
    @Override
    public void onItemClicked() {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_device_to_scene);
        // The no-argument getSharedManager can return null before the manager exists, so it is
        // first created from the application.
        if(DeviceManager.getSharedManager() == null){
            DeviceManager.getSharedManager(getApplication());
        }
        // The device list is refreshed before any list is drawn; onResume and the refresh loop
        // then read from it.
        DeviceManager.getSharedManager().updateDeviceList();

        mContext = ChooseDeviceToSceneActivity.this;
        aq = new AQuery(mContext);

        Intent intent = getIntent();
        if (getIntent() != null) {
            try {
                // If there are no extras, getExtras gives null and the exception path calls
                // finish; setup below still runs for this instance.
                scene_id = intent.getExtras().getString("scene_id");
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        }

        // initView must run first because initRecyclerView stores its RecyclerViews in the
        // viewHolder that initView creates.
        initView();
        initRecyclerView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Locale locale = getCurrentLanguage();
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // The locale is applied before getDevices so the count labels it builds use the chosen
        // language.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        getDevices();

        // Force to clear all flag
        DeviceManager.getSharedManager().clearAllSharedFlag();

        // Removing before posting keeps a single refresh chain queued even if onResume runs again
        // before onPause has stopped it.
        AQUtility.removePost(refreshRunnable);
        AQUtility.post(refreshRunnable);
    }

    /**
     * Every lookup is null-checked before a listener is set, so a layout without one of these ids
     * still loads.
     */
    private void initView(){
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
        layoutManager_socket = new LinearLayoutManager(mContext,LinearLayoutManager.VERTICAL,false);
        layoutManager_light = new LinearLayoutManager(mContext,LinearLayoutManager.VERTICAL,false);
        layoutManager_sensor = new LinearLayoutManager(mContext,LinearLayoutManager.VERTICAL,false);

        // Lists are created only if absent; getDevices may already have filled them, and the
        // adapters below must wrap these same objects.
        if (sockets == null) {
            sockets = new ArrayList<>();
        }
        if (lights == null) {
            lights = new ArrayList<>();
        }
        if (sensors == null) {
            sensors = new ArrayList<>();
        }

        recyclerAdapter_socket = new RecyclerAdapter_filter(mContext, sockets, true, this);
        recyclerAdapter_light = new RecyclerAdapter_filter(mContext, lights, true, this);
        recyclerAdapter_sensor = new RecyclerAdapter_filter(mContext, sensors, true, this);

        viewHolder.socketRecyclerView = (RecyclerView) findViewById(R.id.add_device_to_group_recyclerView_socket);
        viewHolder.lightRecyclerView = (RecyclerView) findViewById(R.id.add_device_to_group_recyclerView_light);
        viewHolder.sensorRecyclerView = (RecyclerView) findViewById(R.id.add_device_to_group_recyclerView_sensor);

        // A single divider decoration instance is added to all three lists.
        DividerItemDecoration itemDecorator = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL);
        itemDecorator.setDrawable(ContextCompat.getDrawable(mContext,
                R.drawable.divider));

        if (viewHolder.socketRecyclerView != null) {
            viewHolder.socketRecyclerView.setLayoutManager(layoutManager_socket);
            // With nested scrolling off, each list does not scroll on its own and instead takes
            // part in the screen's outer scrolling.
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
        switch(v.getId()){
            case R.id.add_device_to_group_backBtn:
                finish();
                break;
            case R.id.add_device_to_group_AddBtn:
                // Nothing happens when no device is selected: the screen stays open and no intent
                // is sent.
                NexusDevice nexusDevice = DeviceManager.getSharedManager().getSelectedOneDevice();
                if(nexusDevice!=null){
                    // This screen is finished before SceneActionActivity starts, so going back
                    // from that screen skips this one.
                    finish();
                    Intent intent = new Intent(mContext, SceneActionActivity.class);
                    intent.putExtra("isCreate",true);
                    intent.putExtra("user_device_id",nexusDevice.user_device_id);
                    intent.putExtra("device_id",nexusDevice.id);
                    intent.putExtra("device_name",nexusDevice.title);
                    intent.putExtra("scene_id",scene_id);
                    startActivity(intent);
                }
                break;
            case R.id.add_device_to_group_socket_layout:
                // Toggles between VISIBLE and GONE. The arrow is picked after the flip: a shown
                // list gets room_expand and a hidden one room_collapse.
                viewHolder.socketRecyclerView.setVisibility((viewHolder.socketRecyclerView.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
                viewHolder.socket_arrow.setImageResource((viewHolder.socketRecyclerView.getVisibility() == View.VISIBLE) ? R.drawable.room_expand : R.drawable.room_collapse);
                break;
            case R.id.add_device_to_group_light_layout:
                viewHolder.lightRecyclerView.setVisibility((viewHolder.lightRecyclerView.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
                viewHolder.light_arrow.setImageResource((viewHolder.lightRecyclerView.getVisibility() == View.VISIBLE) ? R.drawable.room_expand : R.drawable.room_collapse);
                break;
            case R.id.add_device_to_group_sensor_layout:
                viewHolder.sensorRecyclerView.setVisibility((viewHolder.sensorRecyclerView.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
                viewHolder.sensor_arrow.setImageResource((viewHolder.sensorRecyclerView.getVisibility() == View.VISIBLE) ? R.drawable.room_expand : R.drawable.room_collapse);
                break;
        }
    }

    /**
     * Rebuilds the three lists in place and updates the headers and counts. When
     * QuavonexAPI.sceneActions has entries, each list comes from SceneUndefined for that type.
     * Otherwise it comes from wpDevices, wlDevices and wtDevices.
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

        // When the manager is null the lists keep their earlier contents (empty on the first
        // call), but the headers below are still updated.
        if (DeviceManager.getSharedManager() != null) {
            sockets.clear();
            lights.clear();
            sensors.clear();
            if (QuavonexAPI.sceneActions != null && !QuavonexAPI.sceneActions.isEmpty()) {
                sockets.addAll(DeviceManager.getSharedManager().SceneUndefined("Socket",QuavonexAPI.sceneActions));
                lights.addAll(DeviceManager.getSharedManager().SceneUndefined("Light",QuavonexAPI.sceneActions));
                sensors.addAll(DeviceManager.getSharedManager().SceneUndefined("Sensor",QuavonexAPI.sceneActions));
                Log.v("getDevices","sceneAction not empty");
            }else {
                sockets.addAll(DeviceManager.getSharedManager().wpDevices());
                lights.addAll(DeviceManager.getSharedManager().wlDevices());
                sensors.addAll(DeviceManager.getSharedManager().wtDevices());
            }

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
            // A type with no devices has its whole header hidden, so the user cannot expand an
            // empty list.
            viewHolder.socketTextLayout.setVisibility((sockets.size() == 0)?View.GONE:View.VISIBLE);
        }
        if (viewHolder.lightTextLayout != null) {
            viewHolder.lightTextLayout.setVisibility((lights.size() == 0)?View.GONE:View.VISIBLE);
        }
        if (viewHolder.sensorTextLayout != null) {
            viewHolder.sensorTextLayout.setVisibility((sensors.size() == 0)?View.GONE:View.VISIBLE);
        }

        if (viewHolder.socket_num != null) {
            // For example, 3 sockets gives "3 " followed by the room_detail_devices text.
            String numberText = sockets.size() + " " + getResources().getText(R.string.room_detail_devices);
            viewHolder.socket_num.setText(numberText);
        }
        if (viewHolder.light_num != null) {
            String numberText = lights.size() + " " + getResources().getText(R.string.room_detail_devices);
            viewHolder.light_num.setText(numberText);
        }
        if (viewHolder.sensor_num != null) {
            String numberText = sensors.size() + " " + getResources().getText(R.string.room_detail_devices);
            viewHolder.sensor_num.setText(numberText);
        }
    }

    /**
     * Each run reloads devices, refreshes the lists and schedules itself again 7000 ms later. The
     * loop runs until onPause removes it.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            DeviceManager.getSharedManager().updateDeviceList();
            getDevices();
            AQUtility.removePost(refreshRunnable);
            AQUtility.postDelayed(refreshRunnable, 7000);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the refresh loop so it cannot touch the lists while the screen is not in front.
        DeviceManager.getSharedManager().clearAllSharedFlag();
        AQUtility.removePost(refreshRunnable);
    }

    /**
     * Holds the view references looked up in initView and initRecyclerView; each one is null if
     * the layout lacks its id.
     */
    private class ViewHolder{
        ImageView backBtn;
        TextView title,AddBtn,socket_num,light_num,sensor_num;
        LinearLayout socketTextLayout,lightTextLayout,sensorTextLayout;
        RecyclerView socketRecyclerView,lightRecyclerView,sensorRecyclerView;
        ImageView socket_arrow,light_arrow,sensor_arrow;
    }
}
