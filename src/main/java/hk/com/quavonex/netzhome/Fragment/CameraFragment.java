/*
 * Lists the user's cameras from the camera SDK and opens live video for a tapped online camera.
 * refresh, called from normalMode, asks the ITHKDeviceManager created in onCreate for the list.
 * The listener installed by initListener parses the reply into a static list, switches between the
 * list and the empty image, and binds CameraInfoAdapter. It then compares the SDK's sids with
 * DeviceManager's. On a mismatch it asks the server to check them and deletes each sid the server
 * returns, under a blocking progress dialog. onResume rebuilds the list from the last parsed
 * reply.
 */
package hk.com.quavonex.netzhome.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solrinor.bean.CameraModelBean;
import com.solrinor.camera.control.ITHKDeviceManager;
import com.solrinor.camera.control.ITHKStatusListener;
import com.solrinor.camera.control.ITHKVideoView;

import hk.com.quavonex.netzhome.Adapter.CameraInfoAdapter;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.bean.DeviceBean;
import hk.com.quavonex.netzhome.bean.SolrinorBean;
import hk.com.quavonex.netzhome.common.API_Resources;
import hk.com.quavonex.netzhome.utils.MyProgressDialog;
import hk.com.quavonex.netzhome.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CameraFragment extends Tag_fragment_base {
    ViewHolder viewHolder;
    Context mContext;
    CameraInfoAdapter adapter;
    private SolrinorBean solrinorBean;
    /**
     * Static, so the parsed camera list outlives any one fragment and is shared by every instance;
     * it is created only while still null.
     */
    private static ArrayList<DeviceBean> deviceInfoBeanList;
    private ITHKDeviceManager itkDeviceManager;

    private MyProgressDialog progressDialog;
    AQuery aq;
    /**
     * Position of the last tapped row, written on each tap.
     */
    int index;

    /**
     * Both parameters are ignored; the arguments bundle stays empty.
     */
    public static CameraFragment newInstance(String param1, String param2) {
        CameraFragment fragment = new CameraFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public CameraFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Flag array read by Tag_fragment_base; this fragment sets its first and last entries to
        // true.
        btnArray = new boolean[] {true, false, false, false, true};
        if (null == deviceInfoBeanList)
            deviceInfoBeanList = new ArrayList<DeviceBean>();
        mContext = getActivity();
        aq = new AQuery(mContext);
        // The SDK manager must exist before initListener, which attaches listeners only when it is
        // non-null.
        itkDeviceManager = new ITHKDeviceManager(mContext);
        initListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_camera, container, false);
        // The holder object is kept across view recreations; its three views are reassigned from
        // each new layout.
        if (viewHolder == null)
            viewHolder = new ViewHolder();
        viewHolder.myListView = (ListView) v.findViewById(R.id.device_listView);
        viewHolder.noDeviceImage = (ImageView) v.findViewById(R.id.fragment_camera_no_device);
        viewHolder.progressBar = (ProgressBar) v.findViewById(R.id.fragment_camera_progressBar);
        viewHolder.myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                index = position;
                // Status 0 marks an offline camera, so only a toast is shown.
                if (deviceInfoBeanList.get(position).getStatus() == 0) {
                    Toast.makeText(mContext, R.string.itk_media_live_dev_offline,
                            Toast.LENGTH_SHORT).show();
                } else {
                    String camera_hik_dev_sid = deviceInfoBeanList.get(position).getSid();
                    String cameraName = DeviceManager.getSharedManager().getDeviceNameByCameraSid(camera_hik_dev_sid);
                    // Video starts only when DeviceManager knows both a name and a device ID for
                    // the sid.
                    if (!cameraName.isEmpty() && !DeviceManager.getSharedManager().getDeviceIdByCameraSid(camera_hik_dev_sid).isEmpty()) {
                        ITHKVideoView itkVideoView = new ITHKVideoView(mContext);
                        CameraModelBean cameraModelBean = new CameraModelBean();

                        // Characters 5 and 6 of the linked device ID give the model. For example,
                        // an ID with "33" there sets both hide flags to "1", and any other pair
                        // sets "0". The ID needs at least 7 characters, or substring throws.
                        String model = DeviceManager.getSharedManager().getDeviceIdByCameraSid(camera_hik_dev_sid).substring(5, 7);
                        cameraModelBean.setHideSpeaker((model.equals("32") || model.equals("33")) ? "1" : "0");
                        cameraModelBean.setHideMicrophone((model.equals("32") || model.equals("33")) ? "1" : "0");
                        itkVideoView.playRealTimeVideoOfDevice(camera_hik_dev_sid,
                                cameraName, cameraModelBean);
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Installs two SDK callbacks: one for finished deletes, and one for the device-list reply that
     * refresh requests. Nothing is installed when itkDeviceManager is null.
     */
    private void initListener(){
        if (null != itkDeviceManager) {
            // 删除设备
            itkDeviceManager.setDeleteDeviceListener(new ITHKStatusListener() {

                @Override
                public void ithkStatus(int status) {
                    Log.v("status", "" + status);
                    // Success and failure are handled alike. Every delete result dismisses the
                    // dialog, so when several sids are deleted, the first result already closes
                    // it.
                    if (0 == status) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    } else {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }

                }
            });

            itkDeviceManager.setGetDeivceListListener(new ITHKStatusListener() {

                @Override
                public void ithkStatus(final int status) {
                    Log.v("status", "" + status);
                    // A non-zero status only closes any dialog; the list and the views stay as
                    // they were.
                    if (0 == status) {
                        viewHolder.progressBar.setVisibility(View.GONE);
                        System.out.println("摄像机列表->"
                                + itkDeviceManager.deviceListJsonChar);
                        // The SDK leaves the reply as JSON text in deviceListJsonChar. fastjson
                        // maps it onto SolrinorBean, which is kept so onResume can reuse it.
                        solrinorBean = JSON.parseObject(
                                itkDeviceManager.deviceListJsonChar,
                                SolrinorBean.class);
                        // The list is cleared and refilled in place, so the adapter keeps working
                        // on the same list object.
                        deviceInfoBeanList.clear();
                        deviceInfoBeanList.addAll(solrinorBean.getDeviceList());

                        if (null == deviceInfoBeanList
                                || deviceInfoBeanList.size() == 0) {
                            viewHolder.noDeviceImage.setVisibility(View.VISIBLE);
                            viewHolder.myListView.setVisibility(View.GONE);
                        } else {
                            viewHolder.noDeviceImage.setVisibility(View.GONE);
                            viewHolder.myListView.setVisibility(View.VISIBLE);
                        }
                        // Binds or refreshes the adapter after the visibility switch.
                        getListData();

                        // Check Camera Valid
                        List<DeviceBean> sids = solrinorBean.getDeviceList();
                        // Collects every SDK sid to compare against the sids DeviceManager knows.
                        final ArrayList<String> cameraSidList = new ArrayList<>();
                        for (DeviceBean deviceBean : sids) {
                            cameraSidList.add(deviceBean.getSid());
                        }

                        // With no cameras, DeviceManager still gets an empty list but its answer
                        // is not used, so no server check follows.
                        if (cameraSidList.isEmpty())
                            DeviceManager.getSharedManager().checkCameraSid(new ArrayList<String>(), mContext);

                        // A false answer from checkCameraSid leads to a device-list refresh and a
                        // server check of the sids. The dialog shown here cannot be cancelled
                        // until a callback dismisses it.
                        if (!cameraSidList.isEmpty() && !DeviceManager.getSharedManager().checkCameraSid(cameraSidList, mContext)) {
                            DeviceManager.getSharedManager().updateDeviceList();
                            showProgressDialog();
                            API_Resources.checkCameraListValid(aq, SPUtils.getString(mContext, "USERID"), cameraSidList, new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url, JSONObject json, AjaxStatus status) {
                                    super.callback(url, json, status);

                                    if (json != null) {
                                        try {
                                            Log.v("checkCameraSid", json.toString());

                                            // Only resCode "200" leads to deletions; any other
                                            // code, a null reply or a parse error just closes the
                                            // dialog.
                                            if (json.getString("resCode").equals("200")) {
                                                Log.v("checkCameraSid", json.getString("resData"));

                                                // resData is turned from JSON-array text into sids
                                                // by removing quotes and brackets and splitting on
                                                // commas. For example, ["a1","b2"] gives a1 and b2,
                                                // while [] gives one empty string, which the loop
                                                // below treats as nothing to delete.
                                                String[] cameraSids = json.getString("resData").replaceAll("\"", "").replace("[", "").replace("]", "").split(",");
                                                if (cameraSids.length == 0)
                                                    if (progressDialog != null)
                                                        progressDialog.dismiss();

                                                for (final String sid : cameraSids) {

                                                    // An empty sid closes the dialog and ends the whole
                                                    // callback, so any sids after it are skipped.
                                                    if (sid.isEmpty()) {
                                                        if (progressDialog != null)
                                                            progressDialog.dismiss();
                                                        return;
                                                    }

                                                    // A sid linked to a user device is first deleted on
                                                    // the server, then from the SDK in the callback,
                                                    // whatever the reply (null when the request
                                                    // failed). Other sids are deleted only from the
                                                    // SDK. The delete listener closes the dialog.
                                                    if (null != DeviceManager.getSharedManager().getUserDeviceIdByCameraSid(sid)){
                                                        final String deleteSid = sid.replace("\"", "");
                                                        Log.v("deleteSid", deleteSid);
                                                        // The server delete is keyed by the user device ID
                                                        // linked to the sid, with a null target.
                                                        API_Resources.deleteCameraWithTarget(aq, SPUtils.getString(mContext, "USERID"), null, DeviceManager.getSharedManager().getUserDeviceIdByCameraSid(sid), new AjaxCallback<JSONObject>(){
                                                            @Override
                                                            public void callback(String url, JSONObject json, AjaxStatus status) {
                                                                super.callback(url, json, status);
                                                                Log.v("deleteCamera", String.valueOf(json));
                                                                itkDeviceManager.deleteDeviceForSid(deleteSid);
                                                            }
                                                        });

                                                    } else {
                                                        itkDeviceManager.deleteDeviceForSid(sid);
                                                        Log.v("deleteSid", sid.replace("\"", ""));
                                                    }
                                                }
                                            } else {
                                                if (progressDialog != null)
                                                    progressDialog.dismiss();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            if (progressDialog != null)
                                                progressDialog.dismiss();
                                        }
                                    } else {
                                        if (progressDialog != null)
                                            progressDialog.dismiss();
                                    }
                                }

                            });
                        } else {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                        }
                    } else {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Creates the adapter once over the shared list and attaches it only if the list view has
     * none; replace then hands it the current contents before the redraw.
     */
    private void getListData() {
        if (null != deviceInfoBeanList) {

            if (null == adapter) {
                adapter = new CameraInfoAdapter(mContext, deviceInfoBeanList,
                        R.layout.camera_listitem_cell);
            }
            if (null == viewHolder.myListView.getAdapter())
                viewHolder.myListView.setAdapter(adapter);
            adapter.replace(deviceInfoBeanList);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Entering normal mode reloads the camera list from the SDK.
     */
    public void normalMode() {
        super.normalMode();
        refresh();
    }

    /**
     * Requests page 1 with up to 500 cameras; the reply arrives through the list listener from
     * initListener. If the manager is null, a new one is built here before the request, and any
     * exception is only logged.
     */
    public void refresh(){
        try{
        if (null != itkDeviceManager) {
            itkDeviceManager.getDeviceListPage(1, 500);
        } else {
            itkDeviceManager = new ITHKDeviceManager(mContext);
            itkDeviceManager.getDeviceListPage(1, 500);
        }
        } catch (Exception e){
            e.printStackTrace();
        }

        // Redraws the current rows now; new data arrives later through the listener.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Holds this fragment's three views; filled in onCreateView and read by the SDK callbacks.
     */
    private class ViewHolder {
        private ListView myListView;
        private ImageView noDeviceImage;
        private ProgressBar progressBar;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("CameraFragment", "onResume");

        // Rebuilds the shared list from the last parsed reply, if there is one, so returning to
        // the screen shows cameras without waiting for a new request; failures are only logged.
        try {
            if (solrinorBean != null && solrinorBean.getDeviceList() != null) {
                deviceInfoBeanList.clear();
                deviceInfoBeanList.addAll(solrinorBean.getDeviceList());
                viewHolder.progressBar.setVisibility(View.GONE);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // Runs even when no reply has been parsed, attaching the adapter to whatever the shared
        // list holds.
        getListData();

    }

    /**
     * One dialog is created on first use and then reused. It ignores back presses and outside
     * touches, so only the dismiss calls in the callbacks close it.
     */
    private void showProgressDialog() {
        if (null == progressDialog)
            progressDialog = new MyProgressDialog(mContext);
        progressDialog.show();
        progressDialog.setProgressBarVisibility(View.VISIBLE);
        progressDialog.changeDialogTitle("");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

}
