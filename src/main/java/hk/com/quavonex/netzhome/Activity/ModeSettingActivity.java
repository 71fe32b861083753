/*
 * Shows a two-row list (preset and mute) that sets the user's alert mode on the server. onCreate
 * opens a blocking progress dialog, builds the list and calls getMode, whose callback closes the
 * dialog and marks the active row through ModeBubble. Tapping a row sends "SAFE" or "OFF" with
 * setMode, and a successful reply goes through ModeBubble again to move the highlight. Both
 * requests use the USERID stored in shared preferences.
 */
package hk.com.quavonex.netzhome.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mobeta.android.dslv.DragSortListView;

import hk.com.quavonex.netzhome.Adapter.MasterModeAdapter2;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.Untils.LoadingDialog;
import hk.com.quavonex.netzhome.common.API_Resources;
import hk.com.quavonex.netzhome.utils.SPUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ModeSettingActivity extends LocalizationActivity {

    AQuery aq;
    Context mContext;
    RelativeLayout presetLayout;
    RelativeLayout muteLayout;
    ImageView preset_tick;
    ImageView mute_tick;
    ImageView backBtn;
    ProgressDialog dialog;

    DragSortListView dragSortListView;
    MasterModeAdapter2 alarmAdapter;
    /**
     * Index of the highlighted row: 0 for preset, 1 for mute; set by ModeBubble.
     */
    int activatedItem;

    @Override
    public void onResume(){
        super.onResume();
        Locale locale = getCurrentLanguage();
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_setting);

        mContext = this;

        backBtn = (ImageView)findViewById(R.id.mode_setting_backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        dragSortListView = (DragSortListView)findViewById(R.id.mode_setting_dragSortListView);
        // The dialog stays until getMode's callback dismisses it, whether the request succeeds or
        // fails.
        dialog = ProgressDialog.show(mContext, null, null, true);
        dialog.setCancelable(false);
        dialog.setMessage(null);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.progressdialog_trans);

        aq = new AQuery(mContext);

        initlist();

        getMode();

    }

    private void initlist() {
        ArrayList<String> itemList = new ArrayList<>();
        itemList.add(getResources().getString(R.string.mode_setting_preset));
        itemList.add(getResources().getString(R.string.mode_setting_mute));

        // activatedItem is still its default 0 here, so the preset row starts highlighted until
        // the server reply arrives.
        alarmAdapter = new MasterModeAdapter2(mContext, R.layout.bubble_notification_listitem_cell, itemList, activatedItem);
        dragSortListView.setAdapter(alarmAdapter);
        dragSortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.v("OnItemClick",""+position);
                // Row 0 sends "SAFE" and row 1 sends "OFF"; any other position does nothing.
                switch (position){
                    case 0:
                        setMode("SAFE");
                        break;
                    case 1:
                        setMode("OFF");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    //mode should be "SAFE" => preset or "OFF" => mute
    void setMode(String mode){
        // When API_Resources.isOnline is false no request is sent and nothing is shown.
        if(API_Resources.isOnline(mContext)){
            API_Resources.updateUserMode(aq, SPUtils.getString(mContext, "USERID"), mode, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    super.callback(url, object, status);
                    try {
                        if (API_Resources.checkSuccess(object)) {
                            // A successful reply carries the resulting mode, which moves the
                            // highlight; on failure only the stack trace is printed.
                            ModeBubble(object);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.progress(LoadingDialog.Create(mContext)));
        }
    }


    public void getMode(){
        API_Resources.getUserMode(aq, SPUtils.getString(mContext, "USERID"), new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
                try {
                    if (API_Resources.checkSuccess(object)) {
                        dialog.dismiss();

                        ModeBubble(object);
                    } else {
                        // A non-success reply is thrown as an exception so it takes the same path
                        // as a failed parse: close the dialog and show the network message.
                        throw new JSONException("no reply: " + status.getCode());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dialog.dismiss();

                    Toast.makeText(mContext, R.string.network_not_connected, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void ModeBubble(JSONObject jsonObject){
        try{
            String mode = jsonObject.getJSONObject("resData").getString("mode");
            int modeIndex = -1;
            // The four server modes map to indexes; an unknown mode leaves -1, which matches no
            // case below and keeps the current highlight.
            switch (mode){
                case "OFF":
                    modeIndex = 3;
                    break;
                case "ALERT":
                    modeIndex = 0;
                    break;
                case "SAFE":
                    modeIndex = 1;
                    break;
                case "SILENT":
                    modeIndex = 2;
                    break;
            }
            // ALERT, SAFE and SILENT all highlight the preset row and only OFF highlights mute,
            // e.g. "SILENT" gives index 2 and row 0.
            switch (modeIndex){
                case 0:
                    activatedItem = 0;
                    break;
                case 1:
                    activatedItem = 0;
                    break;
                case 2:
                    activatedItem = 0;
                    break;
                case 3:
                    activatedItem = 1;
                    break;
            }
            alarmAdapter.setActivedItem(activatedItem);
            alarmAdapter.notifyDataSetChanged();

        }catch (Exception e){

        }
    }
}
