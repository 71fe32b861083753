/*
 * Shows the actions of one scene as a two-column grid whose items can be dragged into a new order.
 * onCreateView creates the API client with this fragment as its callback, a fresh sceneActions
 * list, and the adapter and touch helper bound to that list. Later API replies for viewing or
 * updating a scene hand their JSON to getData, which refills the same list in place and notifies
 * the adapter. getData also reads currentScene for the scene id and stores the raw action array on
 * it, so that field has to be set before a reply arrives.
 */
package hk.com.quavonex.netzhome.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import hk.com.quavonex.netzhome.Adapter.SceneActionListAdapter;
import hk.com.quavonex.netzhome.Adapter.SceneListAdapter;
import hk.com.quavonex.netzhome.Adapter.SimpleItemTouchHelperCallback;
import hk.com.quavonex.netzhome.Api.QuavonexAPI;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.Model.NexusDevice;
import hk.com.quavonex.netzhome.Model.NexusWLDevice;
import hk.com.quavonex.netzhome.Model.NexusWPDevice;
import hk.com.quavonex.netzhome.Model.Scene;
import hk.com.quavonex.netzhome.Model.SceneAction;
import hk.com.quavonex.netzhome.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SceneButtonFragment extends Fragment implements QuavonexAPI.Callback, SceneListAdapter.OnStartDragListener,SceneActionListAdapter.OnStartDragListener {
    Context mContext;
    ViewHolder viewHolder;
    AQuery aq;
    GridLayoutManager gridLayoutManager;
    ArrayList<Scene> scenes;
    ArrayList<SceneAction> sceneActions;
    ItemTouchHelper itemTouchHelper;
    SceneListAdapter sceneListAdapter;
    SceneActionListAdapter sceneActionListAdapter;
    SimpleItemTouchHelperCallback mItemTouchHelper;
    String sceneId;
    Scene currentScene;

    QuavonexAPI quavonexAPI;

    @Override
    public void onSuccess(QuavonexAPI.QuavonexAPICallback successCode) {
        // Only the scene-list result is handled; it replaces the contents of scenes with the API's
        // cached list rather than swapping the list object.
        switch (successCode){
            case onListScene:{
                if(scenes != null){
                    scenes.clear();
                }else{
                    scenes = new ArrayList<>();
                }
                scenes.addAll(QuavonexAPI.getSceneList());
                sceneListAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onSuccessWithJson(QuavonexAPI.QuavonexAPICallback successCode, JSONObject jsonObject) {
        // Viewing and updating a scene both reply with the scene's JSON, so both feed getData.
        switch (successCode){
            case onViewScene: {
                getData(jsonObject);
                break;
            }
            case onUpdateScene:{
                getData(jsonObject);
                break;
            }
        }

    }

    @Override
    public void onFail(QuavonexAPI.QuavonexAPICallback failCode) {

    }
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scene_button, container, false);
        mContext = getActivity();
        gridLayoutManager = new GridLayoutManager(mContext,2);
        aq = new AQuery(mContext);
        quavonexAPI = new QuavonexAPI(aq,mContext,this);
        // Each new view gets a new list, and the adapter built below is bound to it, so getData
        // fills the list the current grid shows.
        sceneActions=new ArrayList<>();

        // viewHolder is null on first creation and after onDestroyView, so each new view gets its
        // own layout manager, adapter and touch helper.
        if(viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.recyclerView = (RecyclerView) v.findViewById(R.id.scene_button_recyclerView);
            viewHolder.recyclerView.setLayoutManager(gridLayoutManager);

            sceneActionListAdapter =new SceneActionListAdapter(mContext,sceneActions,this);
            // The callback wraps the adapter so that drag moves reported by the touch helper reach
            // it.
            mItemTouchHelper = new SimpleItemTouchHelperCallback(sceneActionListAdapter);
            itemTouchHelper = new ItemTouchHelper(mItemTouchHelper);
            itemTouchHelper.attachToRecyclerView(viewHolder.recyclerView);
            viewHolder.recyclerView.setAdapter(sceneActionListAdapter);

        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view (on return from the back stack) then gets its grid set up again, with an
        // adapter on the list that view's getData fills.
        viewHolder = null;
    }

    class ViewHolder {
        RecyclerView recyclerView;
    }

    private void getData(JSONObject sceneData) {
        try {
            // A missing or null "sceneActions" key leaves the current list and grid untouched.
            if (!sceneData.isNull("sceneActions")) {
                sceneActions.clear();
                // Reading the value as a string and reparsing it accepts both a JSON array and a
                // string that holds one.
                String sceneActionsString = sceneData.getString("sceneActions");
                JSONArray jsonArray = new JSONArray(sceneActionsString);
                currentScene.setActionsJson(jsonArray);

                for (int i = 0; i < jsonArray.length(); i++) {

                    SceneAction tempAction = new SceneAction();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    tempAction.setActionId(jsonObject.getString("id"));
                    tempAction.setActions(jsonObject.getString("actions"));
                    tempAction.setSceneId(currentScene.getId());
                    NexusDevice nexusDevice;
                    // The characters at index 5 and 6 of the device id choose the model class:
                    // "Socket" gives NexusWPDevice, "Light" gives NexusWLDevice, and anything else
                    // gives a plain NexusDevice. An id shorter than seven characters throws, which
                    // ends the loop with only the earlier actions in the list.
                    switch (DeviceManager.checkDeviceType(jsonObject.getJSONObject("userdevice").getString("id").substring(5,7))) {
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
                    sceneActions.add(tempAction);
                }
                // The log and the notify only run once the adapter exists.
                if (sceneActionListAdapter != null) {
                    for(SceneAction a : sceneActions){
                        Log.v("sceneActionsId",a.getNexusDevice().user_device_id);

                    }
                    sceneActionListAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
