/*
 * Shows the camera SDK's alarm messages as a list. onCreate wires the views, registers a listener
 * on a new ITHKDeviceManager and then asks it for the message list. When the listener fires, the
 * progress bar is hidden. Only for status 0 is the manager's alarmMessageJsonChar parsed and
 * turned by toRows into one row map per message. The rows feed a SimpleAdapter, and the empty text
 * shows whenever there are no rows, including after any non-zero status.
 */
package hk.com.quavonex.netzhome.Activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solrinor.camera.control.ITHKDeviceManager;
import com.solrinor.camera.control.ITHKStatusListener;

import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The alarm messages of the account's cameras, newest first, as the camera SDK reports them.
 * Opened from the alarm button of the device page's action bar once the camera SDK is logged in.
 */
public class AlarmMessageActivity extends LocalizationActivity {

    private Context mContext;
    private ITHKDeviceManager ithkDeviceManager;
    private ListView listView;
    private TextView emptyText;
    private ProgressBar progressBar;

    @Override
    public void onResume() {
        super.onResume();
        // Makes the chosen app language the process default and pushes it into the base context's
        // resources on every resume, so a language changed elsewhere shows on return;
        // Locale.getDefault(), used by toRows for its date format, then returns this language as
        // well.
        Locale mLocale = getCurrentLanguage();
        Locale.setDefault(mLocale);
        Configuration config = new Configuration();
        config.locale = mLocale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_message);
        mContext = this;

        listView = (ListView) findViewById(R.id.alarm_message_listView);
        emptyText = (TextView) findViewById(R.id.alarm_message_empty);
        progressBar = (ProgressBar) findViewById(R.id.alarm_message_progressBar);
        findViewById(R.id.alarm_message_backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ithkDeviceManager = new ITHKDeviceManager(mContext);
        // The listener is registered before the request below, so the reply has a receiver.
        ithkDeviceManager.setGetAlarmMessageListListener(new ITHKStatusListener() {
            @Override
            public void ithkStatus(int status) {
                progressBar.setVisibility(View.GONE);
                // Starts empty, so any non-zero status leaves the list empty and shows the empty
                // text.
                List<Map<String, String>> rows = new ArrayList<>();
                if (status == 0) {
                    rows = toRows(JSON.parseArray(ithkDeviceManager.alarmMessageJsonChar));
                }
                emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                // The key array and the view id array pair up by position: name, time and message
                // fill the item's three text views in that order.
                listView.setAdapter(new SimpleAdapter(mContext, rows, R.layout.alarm_message_listitem,
                        new String[] {"name", "time", "message"},
                        new int[] {R.id.alarm_message_item_name, R.id.alarm_message_item_time, R.id.alarm_message_item_text}));
            }
        });
        ithkDeviceManager.getAlarmMessageListPage(1, 500);
    }

    /**
     * One row per message: the camera's name on the server (its sid when the server has none), the
     * local date and time, and the message.
     */
    private List<Map<String, String>> toRows(JSONArray messages) {
        List<Map<String, String>> rows = new ArrayList<>();
        // A null array gives no rows rather than failing, and the caller then shows the empty
        // text.
        if (messages == null)
            return rows;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        for (int i = 0; i < messages.size(); i++) {
            JSONObject message = messages.getJSONObject(i);
            String sid = message.getString("sid");
            String name = "";
            // With no shared DeviceManager, or no name known for the sid, the row falls back to
            // showing the sid itself.
            if (DeviceManager.getSharedManager() != null)
                name = DeviceManager.getSharedManager().getDeviceNameByCameraSid(sid);
            Map<String, String> row = new HashMap<>();
            row.put("name", (name == null || name.isEmpty()) ? sid : name);
            // The time is read as milliseconds since the epoch and shown in the device's time
            // zone; a missing value reads as 0 and shows the epoch.
            row.put("time", format.format(new Date(message.getLongValue("time"))));
            row.put("message", message.getString("message"));
            rows.add(row);
        }
        return rows;
    }
}
