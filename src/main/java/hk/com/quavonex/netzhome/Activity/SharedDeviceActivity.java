/*
 * Lists the device ids received for the stored user and lets the user accept all of them at once.
 * onCreate reads the saved user id, builds the views and an adapter over device_ids, then fetches
 * the ids from the server. The reply refills that list in place and sets a message depending on
 * whether any ids came back. Accept All sends every id in the list and empties the adapter when
 * the server reports success.
 */
package hk.com.quavonex.netzhome.Activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import hk.com.quavonex.netzhome.Adapter.ReceivedDeviceAdapter;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.Untils.LoadingDialog;
import hk.com.quavonex.netzhome.common.API_Resources;
import hk.com.quavonex.netzhome.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharedDeviceActivity extends LocalizationActivity {
    AQuery aq;
    ReceivedDeviceAdapter receivedDeviceAdapter;
    private Context mContext;
    private String mUserId;
    ViewHolder holder = new ViewHolder();
    /**
     * The adapter's backing list, refilled in place so the adapter keeps seeing the same object.
     */
    List<String> device_ids = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_device);
        aq = new AQuery(this);
        mContext = this;
        // The id saved under "USERID" is passed to the adapter and used both to fetch and to
        // accept devices.
        mUserId = SPUtils.getString(getApplication(), "USERID");
        // Must run before the fetch, since the fetch callback uses the adapter and the message
        // view created here.
        initViews();

        getReceivedDevicesViaInternet();

    }

    void initViews() {
        holder = new ViewHolder();
        holder.Back = aq.id(R.id.received_devices_back).getImageView();
        holder.DevicesListView = aq.id(R.id.received_devices_list).getListView();
        holder.AcceptAll = aq.id(R.id.received_devices_accept_all).getImageView();
        holder.message = aq.id(R.id.shared_device_message).getTextView();
        holder.topView = (RelativeLayout)findViewById(R.id.shared_device_topView);
        holder.Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        receivedDeviceAdapter = new ReceivedDeviceAdapter(this, R.layout.received_device_list_item, device_ids, mUserId);

        holder.DevicesListView.setAdapter(receivedDeviceAdapter);
        holder.DevicesListView.setDividerHeight(1);

        holder.AcceptAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (receivedDeviceAdapter.isEmpty()) {
                    Toast.makeText(mContext, "You have no devices", Toast.LENGTH_SHORT).show();
                }
                // Sends the whole current id list. On a success reply the adapter is cleared and
                // invalidated, while a failure or a malformed reply leaves the list as it was and
                // any exception is swallowed.
                API_Resources.acceptAllReceivedDevice(aq, mUserId, device_ids, new AjaxCallback<JSONObject>() {

                    @Override
                    public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                        try {
                            if (API_Resources.checkSuccess(jsonObject)) {
                                receivedDeviceAdapter.clear();
                                receivedDeviceAdapter.notifyDataSetInvalidated();
                            }
                        } catch (Exception e) {
                        }
                    }
                }.progress(LoadingDialog.Create(mContext)));
            }
        });
    }

    class ViewHolder {
        ImageView Back, AcceptAll;
        ListView DevicesListView;
        TextView message;
        RelativeLayout topView;
    }

    void getReceivedDevicesViaInternet() {
        // When offline, no request is made and the message keeps its layout text.
        if (API_Resources.isOnline(mContext)) {
            API_Resources.getReceivedDevices(aq, mUserId, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                    try {
                        if (API_Resources.checkSuccess(jsonObject)) {
                            // Expects resData.deviceid to be an array of strings. A missing field
                            // throws before the list is touched, and the catch drops the error
                            // silently.
                            JSONArray ids = jsonObject.getJSONObject("resData").getJSONArray("deviceid");
                            device_ids.clear();
                            for (int i = 0; i < ids.length(); i++) {
                                device_ids.add(ids.getString(i));
                            }
                            receivedDeviceAdapter.notifyDataSetInvalidated();
                            // The message update is posted to the UI thread. With three ids it
                            // shows the accepted-device message, and with an empty array it shows
                            // the no-device message.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (device_ids.size() > 0) {
                                        holder.message.setText(R.string.share_accepted_device_message);
                                    } else {
                                        holder.message.setText(R.string.share_no_device_message);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            }.progress(LoadingDialog.Create(mContext)));
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // On each resume, makes the chosen language the default locale and pushes it into the base
        // context's resources, then paints the background white.
        Locale locale = getCurrentLanguage();
     Locale.setDefault(locale);
      Configuration config = new Configuration();
       config.locale = locale;
      getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.white));
    }
}
