/*
 * Shows one scene for editing: its name, its icon and a list of its actions, each tied to a device
 * object built from the server's JSON. onCreate looks the scene up by the "sceneId" extra, then
 * builds the views, adapter, list and listeners in that order and fills in the name and icon.
 * While the screen is resumed, refreshRunnable asks QuavonexAPI to view the scene every seven
 * seconds. The reply arrives in onSuccessWithJson, and getData rebuilds the action list and icon
 * from it. Icon changes go through updateScene, whose reply is parsed the same way.
 */
package hk.com.quavonex.netzhome.Activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.bumptech.glide.Glide;

import hk.com.quavonex.netzhome.Adapter.SceneActionListAdapter;
import hk.com.quavonex.netzhome.Adapter.SimpleItemTouchHelperCallback;
import hk.com.quavonex.netzhome.Api.QuavonexAPI;
import hk.com.quavonex.netzhome.Fragment.BubbleSelectSceneIconFragment;
import hk.com.quavonex.netzhome.Model.NexusDevice;
import hk.com.quavonex.netzhome.Model.NexusWLDevice;
import hk.com.quavonex.netzhome.Model.NexusWPDevice;
import hk.com.quavonex.netzhome.Model.Scene;
import hk.com.quavonex.netzhome.Model.SceneAction;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.utils.RenameDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SceneDetailActivity extends AppCompatActivity implements QuavonexAPI.Callback, View.OnClickListener,SceneActionListAdapter.OnStartDragListener {
    /**
     * Static, so the id and the scene are shared by every instance of this activity and outlive
     * it, and each new onCreate overwrites both.
     */
    static String sceneId;
    static Scene currentScene;
    ViewHolder viewHolder;
    ArrayList<SceneAction> sceneActions;
    Context mContext;
    SceneActionListAdapter sceneActionListAdapter;
    LinearLayoutManager layoutManager;
    QuavonexAPI quavonexAPI;
    AQuery aq;
    SimpleItemTouchHelperCallback mItemTouchHelper;
    /**
     * Last icon number passed to setIconRes.
     */
    int iconNum;
    /**
     * Reposts itself after each refresh, removing any pending copy first so only one callback
     * waits in the queue. onResume starts the cycle and onPause removes it, which ends it. At 7000
     * ms, a screen left open for a minute sends about nine view requests.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
            AQUtility.removePost(refreshRunnable);
            AQUtility.postDelayed(refreshRunnable, 7000);
        }
    };
    @Override
    public void onSuccess(QuavonexAPI.QuavonexAPICallback successCode) {
        // Success codes without JSON need no action here, and onFail likewise ignores failures, so
        // the screen keeps its last data.
        switch (successCode){
            default:
                break;
        }
    }

    @Override
    public void onFail(QuavonexAPI.QuavonexAPICallback failCode) {
    }

    @Override
    public void onSuccessWithJson(QuavonexAPI.QuavonexAPICallback successCode, JSONObject jsonObject) {
        // Both a view reply and an update reply carry the scene, so both refill the screen through
        // getData.
        switch (successCode){
            case onViewScene:
                getData(jsonObject);
                break;
            case onUpdateScene:getData(jsonObject);
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_detail);


        mContext = this;
        aq = new AQuery(mContext);
        quavonexAPI = new QuavonexAPI(aq, mContext, this);

        sceneActions = new ArrayList<>();
        try{
            // A missing extras bundle throws and is only logged, so currentScene keeps whatever
            // the static held before. A null id finishes the activity, but the setup below still
            // runs.
            sceneId = getIntent().getExtras().getString("sceneId");
            if(sceneId != null){
                currentScene = quavonexAPI.getSceneById(sceneId);
            } else {
                finish();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        if(viewHolder == null){
            viewHolder = new ViewHolder();
        }
        // Order matters. initView fills the holder that later steps read. initAdapter must run
        // before initRecyclerView, which wraps the adapter in the touch helper and attaches it,
        // and before initData, which sets the adapter's scene id.
        initView();
        initAdapter();
        initRecyclerView();
        initListeners();
        initData();
    }
    private void initData() {
        try {
            // Any failure here, such as a null scene or a non-numeric icon, is caught and logged.
            // A bad icon also skips the adapter's setSceneId below.
            if(viewHolder.editText_name != null){
                viewHolder.editText_name.setText(currentScene.getName());
            }
            if(viewHolder.icon != null){
setIconRes(Integer.parseInt(currentScene.getIcon()));
            }
            sceneActionListAdapter.setSceneId(sceneId);


        } catch (Exception e){
            e.printStackTrace();
        }
    }
    private void initView() {
        viewHolder.editText_name = (EditText) findViewById(R.id.scene_detail_editText_name);
        viewHolder.icon = (ImageView) findViewById(R.id.scene_detail_icon);
        viewHolder.recyclerView = (RecyclerView) findViewById(R.id.scene_detail_recyclerView);
        viewHolder.backBtn = (ImageView) findViewById(R.id.scene_detail_backBtn);
        viewHolder.name_ll = (LinearLayout) findViewById(R.id.scene_setting_name_ll);
    }
    private void initListeners() {
        if(viewHolder.backBtn != null){
            viewHolder.backBtn.setOnClickListener(this);
        }
        if(viewHolder.icon != null){
            viewHolder.icon.setOnClickListener(this);
        }
        if(viewHolder.name_ll != null){
            viewHolder.name_ll.setOnClickListener(this);
        }
        if(viewHolder.editText_name != null){
            viewHolder.editText_name.setOnClickListener(this);
        }
    }
    private void initRecyclerView() {
        if(viewHolder.recyclerView != null){
            // The list is neither a scroll container nor nested-scrolling. Touch gestures go to an
            // ItemTouchHelper driven by SimpleItemTouchHelperCallback over the adapter, and a
            // drawable divider separates the rows.
            viewHolder.recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL,false);
            viewHolder.recyclerView.setLayoutManager(layoutManager);
            mItemTouchHelper = new SimpleItemTouchHelperCallback(sceneActionListAdapter);
            itemTouchHelper = new ItemTouchHelper(mItemTouchHelper);
            itemTouchHelper.attachToRecyclerView(viewHolder.recyclerView);
            viewHolder.recyclerView.setScrollContainer(false);
            viewHolder.recyclerView.setNestedScrollingEnabled(false);
            viewHolder.recyclerView.setAdapter(sceneActionListAdapter);
            DividerItemDecoration itemDecorator = new DividerItemDecoration(this,DividerItemDecoration.VERTICAL);
            itemDecorator.setDrawable(ContextCompat.getDrawable(mContext, R.drawable.divider));
            viewHolder.recyclerView.addItemDecoration(itemDecorator);
        }
    }
    ItemTouchHelper itemTouchHelper;
   private void initAdapter() {
       sceneActionListAdapter = new SceneActionListAdapter(mContext,sceneActions,this);
    }

    private void refresh() {
        viewScene();
    }
    private void viewScene() {
        // Only starts the request, and the result comes back later through onSuccessWithJson.
        quavonexAPI.viewScene(currentScene.getId());
    }
    // Maps the two-digit product code from a device id to its device category
    public String checkDeviceType(String productCode){
        String deviceType;
        // Codes 21 to 29 give Light, 30 to 38 give SolrinorCamera, and 11 and 90 to 99 give
        // Socket. Code 20 and any unlisted code, such as 10 or 39, fall to Sensor.
        switch (productCode){
            case "11" :
                deviceType = "Socket";
                break;
            case "21" :
                deviceType = "Light";
                break;
            case "22" :
                deviceType = "Light";
                break;
            case "23" :
                deviceType = "Light";
                break;
            case "24" :
                deviceType = "Light";
                break;
            case "25" :
            case "26" :
            case "27" :
            case "28" :
            case "29" :
                deviceType = "Light";
                break;
            case "20" :
                deviceType = "Sensor";
                break;
            case "30" :
            case "31" :
            case "32" :
            case "33" :
            case "34" :
            case "35" :
            case "36" :
            case "37" :
            case "38" :
                deviceType = "SolrinorCamera";
                break;
            case "90" :
            case "91" :
            case "92" :
            case "93" :
            case "94" :
            case "95" :
            case "96" :
            case "97" :
            case "98" :
            case "99" :
                deviceType = "Socket";
                break;
            default:
                deviceType = "Sensor";
                break;
        }

        return deviceType;
    }

    private void getData( JSONObject sceneJson) {
        try {
            // A null or absent "sceneActions" leaves the current list as it is. A present one
            // replaces the whole list once all of it is read; one that fails partway changes nothing.
            if(!sceneJson.isNull("sceneActions")){
                ArrayList<SceneAction> readActions = new ArrayList<>();
                // The field is read as a string and parsed again as an array, and the raw array is
                // stored on currentScene before any element is read.
                String sceneActionsString = sceneJson.getString("sceneActions");
JSONArray jsonArray = new JSONArray(sceneActionsString);
                currentScene.setActionsJson(jsonArray);
                for(int i = 0; i < jsonArray.length(); i++) {
                        SceneAction tempAction = new SceneAction();
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        tempAction.setActionId(jsonObject.getString("id"));
                        tempAction.setActions(jsonObject.getString("actions"));
                        tempAction.setSceneId(sceneId);

                        NexusDevice nexusDevice;
                        // Characters at indexes 5 and 6 of the device id form the product code. A
                        // code of "24" gives Light and a NexusWLDevice. A code of "33" gives
                        // SolrinorCamera, which this switch has no case for, so it falls to a
                        // plain NexusDevice as Sensor does. An id shorter than seven characters
                        // throws and aborts the whole parse.
                        switch (checkDeviceType(jsonObject.getJSONObject("userdevice").getString("id").substring(5, 7))) {
                            case "Socket":
                                nexusDevice = new NexusWPDevice(jsonObject.getJSONObject("userdevice"));
                                break;
                            case "Light":
                                nexusDevice = new NexusWLDevice(jsonObject.getJSONObject("userdevice"));
                                break;
                            case "Sensor":
                                nexusDevice = new NexusDevice(jsonObject.getJSONObject("userdevice"));
                                break;
                            default:
                                nexusDevice = new NexusDevice(jsonObject.getJSONObject("userdevice"));
                                break;
                        }
                        tempAction.setNexusDevice(nexusDevice);
                        readActions.add(tempAction);
                    }
                    // Cleared and refilled in place rather than replaced, since the adapter holds
                    // this same list.
                    sceneActions.clear();
                    sceneActions.addAll(readActions);
                    // QuavonexAPI is handed the same list instance that the adapter displays.
                    quavonexAPI.setSceneActions(sceneActions);
                    if (sceneActionListAdapter != null) {
                        for (SceneAction item : sceneActions) {
                            Log.v("sceneActionsId", item.getNexusDevice().user_device_id);
                        }
                        sceneActionListAdapter.notifyDataSetChanged();
                    }
                }
                // Read even when sceneActions is null. A non-numeric icon throws after the list
                // has already been updated, so only the icon is skipped.
                if(!sceneJson.isNull("icon")){
                    setIconRes(Integer.parseInt(sceneJson.getString("icon")));
                }

        } catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.scene_detail_backBtn:
                finish();
                break;
            case R.id.scene_detail_editText_name:
            case R.id.scene_setting_name_ll:
                // The callback shows the new name and keeps it in currentScene, which prefills the
                // next rename.
                RenameDialog renameDialog = new RenameDialog(mContext, aq, currentScene.getName(), currentScene.getId(), null, RenameDialog.RenameAPIType.SceneName ,new RenameDialog.DialogInterface() {
                    @Override
                    public void onRename(String name) {
                        viewHolder.editText_name.setText(name);
                        currentScene.setName(name);
                    }
                });
                renameDialog.show();
                break;
            case R.id.scene_detail_icon:
                // Adds the icon picker over the whole content view and puts it on the back stack,
                // so Back removes the picker instead of finishing the activity.
                BubbleSelectSceneIconFragment bubbleSelectSceneIconFragment = new BubbleSelectSceneIconFragment();
                getFragmentManager().beginTransaction()
                        .add(android.R.id.content, bubbleSelectSceneIconFragment, BubbleSelectSceneIconFragment.class.toString())
                        .addToBackStack(BubbleSelectSceneIconFragment.class.toString())
                        .commit();
                break;
        }

    }
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps a second resume from queuing a duplicate, and the first refresh
        // runs as soon as the main queue reaches it.
        AQUtility.removePost(refreshRunnable);
        AQUtility.post(refreshRunnable);
    }
    @Override
    protected void onPause() {
        super.onPause();
        AQUtility.removePost(refreshRunnable);
    }

    /**
     * Sends only the icon, as a string, with a null name. The screen changes only when the update
     * reply reaches getData and calls setIconRes.
     */
    public void setIcon(int position) {
        quavonexAPI.updateScene(currentScene.getId(), null, Integer.toString(position));
    }
    /**
     * Stores the number, then has Glide draw Scene.getSceneIcon(position) as the placeholder into
     * the icon view at 80 by 80, fitted to the centre. viewHolder.icon must already have been set
     * by initView.
     */
    public void setIconRes(int position) {
        iconNum = position;
        Glide.with(this)
                .load("")
                .override(80,80)
                .fitCenter()
                .placeholder(Scene.getSceneIcon(position))
                .into(viewHolder.icon);

    }
    /**
     * Holds the views looked up once in initView and read by the init, click and icon methods.
     */
    private class ViewHolder{
        EditText editText_name;
        ImageView icon;
        RecyclerView recyclerView;
        ImageView backBtn;
        LinearLayout name_ll;
    }
}
