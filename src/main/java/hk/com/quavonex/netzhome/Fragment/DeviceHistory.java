/*
 * Shows a device's event history as a list of status and time rows. onCreateView finds the device
 * from the "deviceID" argument and, if it is found, builds HistoryRecyclerAdapter over the
 * histories list. becomeActive then fetches records from the server, refills that same list in
 * place and notifies the adapter. While the fragment is hosted in DeviceDetailActivity, each fetch
 * takes the device from the activity.
 */
package hk.com.quavonex.netzhome.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import hk.com.quavonex.netzhome.Activity.DeviceDetailActivity;
import hk.com.quavonex.netzhome.Adapter.HistoryRecyclerAdapter;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.Model.NexusDevice;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.common.API_Resources;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceHistory extends DeviceSubScreenFragment {
    Context mContext;
    RecyclerView recyclerView;
    /**
     * Shared with the adapter and refilled in place, so the adapter never needs replacing.
     */
    ArrayList<HistoryRecord> histories = new ArrayList<>();
    HistoryRecyclerAdapter historyRecyclerAdapter;
    AQuery aq;
    NexusDevice device;
    final String Tag = this.getClass().getSimpleName();


    private void getHistory(){
        // Fetches only when API_Resources.isOnline reports true for the context, or when no
        // context has been set yet.
        if (mContext == null || API_Resources.isOnline(mContext)) {
            if(getActivity() instanceof DeviceDetailActivity){
                device = ((DeviceDetailActivity)getActivity()).getNexusDevice();
            }

            if (device != null) {

                API_Resources.listDeviceHistory(aq,device.id, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status){

                        try {
                            // A null reply throws here, and the catch below only logs it, leaving
                            // the rows unchanged.
                            Log.d("History", json.toString());

                            // When the check fails, the previous rows stay.
                            if (API_Resources.checkSuccess(json)){
                                JSONArray records = json.getJSONArray("resData");
                                histories.clear();

                                for (int i = 0; i<records.length(); i++){
                                    HistoryRecord history = new HistoryRecord();
                                    history.status = records.getJSONObject(i).getString("status");
                                    history.time = records.getJSONObject(i).getString("time");
                                    histories.add(history);
                                }

                                //Add empty View for show empty record
                                if (records.length() < 9 && records.length() != 0) {
                                    for (int i = 0; i < 9 - records.length(); i++) {
                                        histories.add(new HistoryRecord());
                                    }
                                }

                                    historyRecyclerAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }}
                );
            }
        }
    }

    /**
     * One row, holding status and time as strings from the reply; blank padding rows leave both
     * null.
     */
    public class HistoryRecord{
        String status;
        String time;

        public String getTime() {
            return time;
        }

        public String getStatus() {
            return status;
        }

        /**
         * time is in seconds and Date takes milliseconds, so "90" becomes 90000 ms. Blank rows
         * give null, and non-numeric text throws NumberFormatException.
         */
        public Date getDate(){
            return time == null?null:new Date(Long.parseLong(time)*1000);
        }
    }

    private void refreshHistories(){
        historyRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device_history, container, false);

        try {
            mContext = getActivity();
            aq = new AQuery(mContext);
            // Reads the "deviceID" argument; a missing bundle is caught and only logged, and
            // without a device no views or adapter are set up.
            device = DeviceManager.getSharedManager().getDeviceByID(this.getArguments().getString("deviceID"));
            if (device != null) {
                initViews(view);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return view;
    }

    private void initViews(View view){
        recyclerView = (RecyclerView) view.findViewById(R.id.deviceHistory_recyclerView);
        // The adapter wraps the histories list itself, so later changes appear after
        // notifyDataSetChanged.
        historyRecyclerAdapter = new HistoryRecyclerAdapter(mContext, device.id, histories);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(historyRecyclerAdapter);
    }

    @Override
    public String getTitle() {
        // Needs mContext, which is set only in onCreateView.
        return mContext.getString(R.string.History);
    }

    @Override
    public SubScreenType getType() {
        return SubScreenType.SubScreenHistory;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Marks the screen active and reloads the history each time it is shown; any exception is only
     * logged.
     */
    @Override
    public void becomeActive(){
        super.becomeActive();
        try {
            isActive = true;
            getHistory();
        }   catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void becomeInactive(){
        super.becomeInactive();
        isActive = false;
    }

}
