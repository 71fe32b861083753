/*
 * Pairs a camera in two stages driven by callbacks. onCreate reads the product code, SSID and
 * password extras, starts a countdown that only moves the progress bar, and asks a fresh
 * ITHKDeviceManager to start Wi-Fi configuration. On status 0, bindCamera sends the new camera's
 * device id to the server for the stored user. A 200 answer refreshes the device list and closes
 * this screen and BeforePairActivity, while any other answer deletes the camera from the SDK by
 * sid. Closing the screen for any reason runs onDestroy, which stops Wi-Fi configuration and
 * cancels the timer.
 */
package hk.com.quavonex.netzhome.Activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solrinor.camera.control.ITHKDeviceManager;
import com.solrinor.camera.control.ITHKStatusListener;

import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.common.API_Resources;
import hk.com.quavonex.netzhome.utils.SPUtils;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Camera counterpart of SmartConfigActivity. Started by PairActivity with the extras
 * product_code, pairSSID and pairPW once the server has accepted the camera's code. The camera SDK
 * puts a camera in pairing mode on the Wi-Fi and on the camera account, then the camera is bound
 * to the user on the server. Success returns to the menu; failure undoes the SDK side and closes.
 */
public class CameraPairActivity extends LocalizationActivity {

    private Context mContext;
    private AQuery aq;
    private ITHKDeviceManager ithkDeviceManager;
    private ProgressBar mProgressBar;
    private TextView pairingText;
    private CountDownTimer mCountDownTimer;
    /**
     * Intent extras, read once in onCreate; the SSID and password go as given to startWifiConfig.
     */
    String productCode, SSID, PW;

    @Override
    public void onResume() {
        super.onResume();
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
        setContentView(R.layout.activity_camera_pair);
        // Keeps the screen on while this window is visible, so the display does not time out
        // during the wait.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mContext = this;
        aq = new AQuery(mContext);

        productCode = getIntent().getStringExtra("product_code");
        SSID = getIntent().getStringExtra("pairSSID");
        PW = getIntent().getStringExtra("pairPW");

        mProgressBar = (ProgressBar) findViewById(R.id.camera_pair_progressBar);
        // The bar counts seconds: its maximum is the SDK's Wi-Fi configuration timeout, and the
        // timer below runs for that many seconds, ticking once a second.
        mProgressBar.setMax(ITHKDeviceManager.WIFI_CONFIG_TIMEOUT);
        pairingText = (TextView) findViewById(R.id.camera_pair_text);
        pairingText.setText(R.string.camera_pair_connecting);

        View.OnClickListener cancel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        findViewById(R.id.camera_pair_backBtn).setOnClickListener(cancel);
        findViewById(R.id.camera_pair_cancelBtn).setOnClickListener(cancel);

        mCountDownTimer = new CountDownTimer(ITHKDeviceManager.WIFI_CONFIG_TIMEOUT * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Progress is the whole seconds elapsed, truncated; with a 100 s timeout and
                // 73,400 ms left, (100000 - 73400) / 1000 = 26.
                mProgressBar.setProgress((int) ((ITHKDeviceManager.WIFI_CONFIG_TIMEOUT * 1000L - millisUntilFinished) / 1000));
            }

            @Override
            public void onFinish() {
                // Only fills the bar. The timeout itself arrives from the SDK listener as status
                // -1, which is what closes the screen.
                mProgressBar.setProgress(ITHKDeviceManager.WIFI_CONFIG_TIMEOUT);
            }
        };
        mCountDownTimer.start();

        ithkDeviceManager = new ITHKDeviceManager(mContext);
        ithkDeviceManager.setWifiConfigListener(new ITHKStatusListener() {
            @Override
            public void ithkStatus(int status) {
                Log.v("CameraPair", "wifi config status " + status);
                if (status == 0) {
                    // The sid and device id are read from the manager's fields after it reports
                    // success; the sid is kept so that a refused bind can be undone.
                    bindCamera(ithkDeviceManager.configDeviceSid, ithkDeviceManager.configDeviceId);
                } else if (status == -1) {
                    Toast.makeText(mContext, R.string.timeout, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(mContext, R.string.camera_pair_fail, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
        // Runs only after the listener is set, so the result has somewhere to go.
        ithkDeviceManager.startWifiConfig(SSID, PW, productCode);
    }

    /**
     * Binds the camera that joined to the user on the server. If the server refuses, the camera is
     * taken off the camera account again.
     */
    private void bindCamera(final String sid, String deviceId) {
        pairingText.setText(R.string.camera_pair_binding);
        // The user id is the value stored under USERID in SPUtils.
        API_Resources.BindCameraUDID(aq, SPUtils.getString(mContext, "USERID"), deviceId, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);
                boolean success = false;
                // Only a non-null reply whose resCode is the string 200 counts as success; a
                // missing key throws, is logged, and leaves success false.
                try {
                    if (json != null) {
                        Log.v("CameraPair", json.toString());
                        success = json.getString("resCode").equals("200");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (success) {
                    // The timer is cancelled and the bar filled, so the screen reads complete
                    // while the toast shows.
                    mCountDownTimer.cancel();
                    mProgressBar.setProgress(ITHKDeviceManager.WIFI_CONFIG_TIMEOUT);
                    Toast.makeText(mContext, R.string.smartPair_sccess, Toast.LENGTH_LONG).show();
                    // Asks for a fresh device list so the new camera appears in the lists built
                    // from it.
                    if (DeviceManager.getSharedManager() != null)
                        DeviceManager.getSharedManager().updateDeviceList();
                    finish();
                    // Back to the menu, as after pairing any other device.
                    if (BeforePairActivity.getInstance() != null)
                        BeforePairActivity.getInstance().finish();
                } else {
                    // Removes the camera from the camera SDK account again, so a refused bind
                    // leaves no half-paired camera.
                    ithkDeviceManager.deleteDeviceForSid(sid);
                    Toast.makeText(mContext, R.string.camera_pair_fail, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Runs on every close, after success too; the null checks cover a destroy that happens
        // before onCreate created these.
        if (ithkDeviceManager != null)
            ithkDeviceManager.stopWifiConfig();
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
        super.onDestroy();
    }
}
