/*
 * Shows a smart socket's power history as a line graph. It requests the readings for the device
 * and sub ID from the intent, decodes each hex reading into a time and a watt value, and stores
 * them in a map sorted by date. It then loads a local HTML page in a WebView. The page pulls the
 * data through the AndroidJS bridge as CSV text, along with the unit symbol and line colour, and a
 * "no data" label shows when nothing was decoded.
 */
package hk.com.quavonex.netzhome.Activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.github.mikephil.charting.charts.LineChart;

import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.common.API_Resources;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketPlotActivity extends LocalizationActivity {
    Context mContext;

    String subID;
    String deviceID;
    WebView graphWebview;
    ImageView backBtn;
    TextView noDataText;
    LineChart plot;
    /**
     * TreeMap keeps the entries in ascending time order for the CSV, and a later reading with the
     * same time replaces the earlier one.
     */
    Map<Date, String> map;
    ArrayList<String> dataValues = new ArrayList<>();
    JSONArray readings;
    RelativeLayout topBar;

    /**
     * Fixed multiplier in getData that turns each decoded reading value into watts.
     */
    int voltage = 110;
    int maxLength = 1439;

    @Override
    public void onResume() {
        super.onResume();
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_socket_plot);
        mContext = this;
        deviceID = getIntent().getStringExtra("DEVICEID");
        subID = getIntent().getStringExtra("SubID");
        topBar = (RelativeLayout) findViewById(R.id.socket_plot_topView);
        graphWebview = (WebView) findViewById(R.id.socket_plot_webview);
        backBtn = (ImageView) findViewById(R.id.socket_plot_backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        noDataText = (TextView) findViewById(R.id.socket_plot_noData);

        map = new TreeMap<Date, String>();

        API_Resources.getWPCurrentHistory(new AQuery(mContext),deviceID, subID,callback);
    }

    private AjaxCallback callback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            try {

                // Only a successful reply is decoded and plotted; any other reply leaves the
                // screen with no graph and no change to the no-data label.
                if (API_Resources.checkSuccess(json)) {
                    readings = json.getJSONArray("resData");
                    getData();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    void reloadGraphTab() {
        // Clears the current graph through the page's own clear() function, then sets up and loads
        // the page again.
        graphWebview.loadUrl("javascript:clear()");
        plotData();
    }

    //plot the data in the web view
	private void plotData()
	{
        if(map.size()==0)
        {
            noDataText.setVisibility(View.VISIBLE);
        }
        else
        {
            noDataText.setVisibility(View.GONE);
        }
        graphWebview.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        graphWebview.setInitialScale(1);
        graphWebview.getSettings().setJavaScriptEnabled(true);
        graphWebview.getSettings().setLoadWithOverviewMode(true);
        graphWebview.getSettings().setUseWideViewPort(true);
        graphWebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        graphWebview.setVerticalScrollBarEnabled(false);
        graphWebview.setHorizontalScrollBarEnabled(false);
        // Consuming the long press stops the WebView from starting text selection or a context
        // menu over the graph.
        graphWebview.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // The bridge is added before the page loads so that the page's scripts can reach AndroidJS
        // as soon as they run.
        graphWebview.addJavascriptInterface(new AndroidJS(), "AndroidJS");
        graphWebview.loadUrl("file:///android_asset/graph.htm");
    }

    private class AndroidJS {

        @JavascriptInterface
        public String getData() {
            return getDataString();
        }

        @JavascriptInterface
        public String getYAxisSymbol() {
            return "W";
        }

        @JavascriptInterface
        public String getLineColor() {
            return "#EF4E50";
        }
    }

    private String getDataString()
    {
        // Header row, then one "date,value" line per entry in time order. Date.toString() supplies
        // the date text, and commas in values are turned into dots because the formatter uses the
        // default locale: "12,50" becomes "12.50", so each line keeps exactly two columns.
        String data = "Date,"+getResources().getString(R.string.power_consumption);
        for (Map.Entry<Date, String> entry : map.entrySet()) {
            data +=  "\r\n" + entry.getKey() + "," + entry.getValue().replace(",", ".");
        }
        return data;
    }

    private void getData()
	{
        dataValues = new ArrayList<>();
        // Rebuilds the decoded values into the map that plotData and the JS bridge read.
        SimpleDateFormat sfd = new SimpleDateFormat("M/d/yy HH:mm:ss", Locale.getDefault());

        try {
            Calendar cal = Calendar.getInstance();
            long lastTimestamp = -1;
            for(int j=0;j<readings.length();j++)
            {
                // reading: "FF" + 8 hex digits timestamp (seconds) + 2 hex digits value
                String reading = readings.getString(j);
                // Readings that are not 12 characters long or do not start with FF are skipped
                // silently.
                if(reading.length() == 12) {
                    String hexString = reading.substring(0, 2);
                    if (hexString.equalsIgnoreCase("FF")) {
                        String hexTimeStamp = reading.substring(2, 10);
                        // Eight hex digits give seconds since the epoch: "0000003C" is 60 s, which
                        // becomes Date(60000). Values above 7FFFFFFF overflow Integer.parseInt and
                        // throw, and the outer catch then stops the loop and skips plotData.
                        long timeStamp = Integer.parseInt(hexTimeStamp, 16);
                        int percentage = Integer.parseInt(reading.substring(10, 12), 16);
                        // Only a reading whose time equals the one just before it is skipped, so a
                        // repeated time that is not adjacent still overwrites its map entry.
                        if (lastTimestamp != timeStamp) {
                            cal.setTime(new Date(timeStamp * 1000));
                            NumberFormat formatter = NumberFormat.getNumberInstance();
                            formatter.setMinimumFractionDigits(2);
                            formatter.setMaximumFractionDigits(2);
                            formatter.setGroupingUsed(false);

                            // Reading value in tenths times voltage: hex "0C" is 12, and 12 / 10.0
                            // × 110 = 132, formatted as "132.00".
                            String output = formatter.format(percentage / 10.0f * voltage);
                            map.put(new Date(timeStamp * 1000), output);
                            lastTimestamp = timeStamp;
                            Log.i("timestamp", "time=" + cal.getTime());
                        }
                    }
                }
            }
            plotData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
