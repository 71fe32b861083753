/*
 * Runs the screen that sends Wi-Fi credentials to a new device with Esptouch and then asks the
 * server whether the device has paired. onCreate reads the device ID, SSID, password and
 * factory-reset flag from the intent extras. It then starts a 120 s progress countdown, a card
 * flip that repeats every second, the Esptouch broadcast on an AsyncTask, and a poll that runs
 * every 30 s. A confirmed pairing sends the phone's time zone offset for the device and closes
 * this screen and BeforePairActivity. A failed final check, or leaving the screen by pause, stop
 * or cancel, goes through stopPairing, which halts the polling, the animation and the broadcast
 * task.
 */
package hk.com.quavonex.netzhome.Activity;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;

import hk.com.quavonex.netzhome.Model.Common;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.common.API_Resources;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartConfigActivity extends LocalizationActivity {

    Bundle bundle;
    private Context mContext;
    private AQuery aq;
    LinearLayout linearLayout;
    ProgressBar mProgressBar;
    CountDownTimer mCountDownTimer;
    Button cancelBtn;
    String deviceID;
    TextView pairing_text;

    AsyncTask asyncTask;
    /**
     * Poll counter read by pairingRunnable: ticks run at 30, 60 and 90 s while it is above 1, and
     * the tick at 120 s, when it reaches 1, makes the final server check.
     */
    int pairingChance =4;
    private static final int PairingTimeout = 2*60;
    String SSID,PW;
    boolean factoryReset;

    private AnimatorSet mSetRightOut;
    private AnimatorSet mSetLeftIn;
    private boolean mIsBackVisible = false;
    private View mCardFrontLayout;
    private View mCardBackLayout;

    @Override
    public void onResume() {
        super.onResume();
        // Applies the language chosen through LocalizationActivity both as the JVM default locale
        // and to the base context's resources, so strings loaded later use it.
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
        setContentView(R.layout.pair_page4);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mContext = this;
        aq = new AQuery(mContext);

        // Missing string extras leave deviceID, SSID or PW null, and a missing factoryReset reads
        // as false; a null SSID makes StartPairing fall back to the connected network's name.
        if(getIntent()!=null){
            bundle = getIntent().getExtras();
            deviceID = bundle.getString("deviceID");
            SSID = bundle.getString("pairSSID");
            PW = bundle.getString("pairPW");
            factoryReset = bundle.getBoolean("factoryReset");
        }

        linearLayout = (LinearLayout) findViewById(R.id.pair_Layout);
        ImageView imgBack = (ImageView) findViewById(R.id.pair_page4_backBtn);
        if (imgBack != null) {
            imgBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // 120 s, the same as PairingTimeout and the 4 × 30 s polling schedule. The bar moves one
        // step per second.
        mCountDownTimer = new CountDownTimer(PairingTimeout * 1000,1000) {


            @Override
            public void onTick(long millisUntilFinished) {

                // Elapsed whole seconds, plus one until the cap: with 60500 ms left, (120000 -
                // 60500) / 1000 = 59, which shows as 60, and the value never goes past 120.
                int progress = (int)((PairingTimeout * 1000 - millisUntilFinished)/(1000));
                if (progress < PairingTimeout){
                    progress++;
                }
                mProgressBar.setProgress(progress);
            }

            @Override
            public void onFinish() {

            }
        }.start();

        cancelBtn =  (Button) findViewById(R.id.pair_btnCancel);
        pairing_text = (TextView) findViewById(R.id.pairing_text);

        // Pulses the pairing text between 40% and 80% opacity every 200 ms until stopPairing
        // clears the animation.
        Animation alphaAnimation = new AlphaAnimation(0.4f, 0.8f);
        alphaAnimation.setDuration(200);
        alphaAnimation.setStartOffset(20);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setRepeatCount(Animation.INFINITE);

        // findViews must run before changeCameraDistance, which calls methods on both card views,
        // and before the animation thread flips them.
        findViews();
        loadAnimations();
        changeCameraDistance();
        animationThread.start();

        pairing_text.startAnimation(alphaAnimation);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopPairing(false);
                finish();
            }
        });

        // Pairing starts only after the views, timer and animations exist, because StartPairing
        // may call finish() at once when there is no Wi-Fi.
        StartPairing();
    }

    private void changeCameraDistance() {
        // A large camera distance flattens the perspective of the 3D flip so the card does not
        // bulge toward the viewer; on a screen of density 2.0 the value is 8000 × 2.0 = 16000.
        int distance = 8000;
        float scale = getResources().getDisplayMetrics().density * distance;
        mCardFrontLayout.setCameraDistance(scale);
        mCardBackLayout.setCameraDistance(scale);
    }

    private void loadAnimations() {
        mSetRightOut = (AnimatorSet) AnimatorInflater.loadAnimator(this,
                R.animator.out_animation);
        mSetLeftIn = (AnimatorSet) AnimatorInflater.loadAnimator(this,
                R.animator.in_animation);
    }

    private void findViews() {
        mCardBackLayout = findViewById(R.id.card_back);
        mCardFrontLayout = findViewById(R.id.card_front);
    }

    public void flipCard(View view) {
        // The same two animator sets serve both directions: they are retargeted on each call, so
        // the visible face always plays the out animation and the hidden face plays the in
        // animation.
        if (!mIsBackVisible) {
            mSetRightOut.setTarget(mCardFrontLayout);
            mSetLeftIn.setTarget(mCardBackLayout);
            mSetRightOut.start();
            mSetLeftIn.start();
            mIsBackVisible = true;
        } else {
            mSetRightOut.setTarget(mCardBackLayout);
            mSetLeftIn.setTarget(mCardFrontLayout);
            mSetRightOut.start();
            mSetLeftIn.start();
            mIsBackVisible = false;
        }
    }

    /**
     * Used as a Runnable: start() runs it once on its own thread, and after that each run drops
     * any pending copy of itself and queues itself again 1 s later, so the card flips once a
     * second.
     */
    Thread animationThread = new Thread(new Runnable() {
        public void run() {
            AQUtility.removePost(animationThread);
            AQUtility.postDelayed(animationThread, 1000);

            // flipCard touches views and starts animators, so the flip is sent to the UI thread
            // whichever thread this run is on.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        flipCard(linearLayout);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    });

    private IEsptouchListener myListener = new IEsptouchListener() {

        @Override
        public void onEsptouchResultAdded(final IEsptouchResult result) {
            onEsptouchResultAddedPerform(result);
        }
    };

    /**
     * Esptouch reports each device it reaches; after a 5 s wait a non-final server check runs, in
     * addition to the 30 s schedule, so a success can end the screen early.
     */
    private void onEsptouchResultAddedPerform(final IEsptouchResult result) {

        AQUtility.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    checkPairSuccess(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 5000);
    }

    Runnable pairingRunnable = new Runnable(){
        public void run() {

            try{
                // Each ordinary tick checks, counts down and reschedules itself; removing first
                // keeps at most one pending copy queued.
                if(pairingChance>1){
                    checkPairSuccess(false);
                    pairingChance--;
                    AQUtility.removePost(pairingRunnable);
                    AQUtility.postDelayed(pairingRunnable, 30 * 1000);
                }else{
                    // Counter exhausted: stop local work and make the final server check, whose
                    // failure closes the screen.
                    stopPairing(true);
                    AQUtility.removePost(pairingRunnable);
                }
            }catch (Exception e){
                e.getLocalizedMessage();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued poll so that no server check runs after the activity is gone.
        AQUtility.removePost(pairingRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Leaving the foreground cancels pairing and ends the screen, so returning to the app
            // never resumes a half-finished pairing.
            stopPairing(false);
            finish();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        try {
            stopPairing(false);
            AQUtility.removePost(pairingRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    private void stopPairing(boolean needCheckPairOnServer) {

        try {
            // Zero makes any run of pairingRunnable that escaped removal take the final branch.
            // The try block stops at the first step that throws, for example asyncTask when
            // StartPairing closed before creating it, and the steps before it stay done.
            pairingChance = 0;
            pairing_text.clearAnimation();
            AQUtility.removePost(pairingRunnable);
            animationThread.interrupt();
            animationThread = null;
            asyncTask.cancel(true);
        } catch (Exception ignored) {

        }

        // Only pairingRunnable's last tick passes true, so the final server check happens once at
        // the end of the schedule.
        if(needCheckPairOnServer){
            Log.v("stopPairing", "need check pair on server");
            checkPairSuccess(true);
        }
    }

    private void checkPairSuccess(final boolean isFinalCheck) {

        Log.v("Pair deviceID",deviceID);
        API_Resources.confirmPairing(aq, deviceID, factoryReset, new AjaxCallback<JSONObject>() {
            @Override
            public AjaxCallback<JSONObject> timeout(int millis) {
                return super.timeout(millis);
            }

            @Override
            public void callback(String url, JSONObject json,AjaxStatus status) {
                super.callback(url, json, status);
                try {

                    // On success, resData is passed on as the device ID for the time zone call. An
                    // ordinary check that is not successful does nothing and leaves later polls to
                    // retry; only the final check reacts.
                    if (API_Resources.checkSuccess(json)) {
                        setDeviceTimeZone(json.getString("resData"));
                    }else{
                        // Final failure: open PairFailActivity for the listed app IDs, stop
                        // pairing, close this screen and show the timeout toast.
                        if(isFinalCheck) {

                            // Only these AppID values open PairFailActivity, here and in the
                            // JSON-error branch below.
                            if (Common.AppID.equals("102") || Common.AppID.equals("110") || Common.AppID.equals("111")){
                                Intent intent = new Intent(SmartConfigActivity.this, PairFailActivity.class);
                                startActivity(intent);
                            }

                            stopPairing(false);
                            finish();
                            Toast.makeText(mContext, R.string.timeout, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    // A reply without the expected fields counts as a failure only on the final
                    // check, which then takes the same path as the not-successful branch above.
                    if (isFinalCheck) {

                        if (Common.AppID.equals("102") || Common.AppID.equals("110") || Common.AppID.equals("111")){
                            Intent intent = new Intent(SmartConfigActivity.this, PairFailActivity.class);
                            startActivity(intent);
                        }

                        stopPairing(false);
                        finish();
                        Toast.makeText(mContext,R.string.timeout,Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void setDeviceTimeZone(final String deviceID) {
        if (deviceID != null) {
            TimeZone tz = TimeZone.getDefault();
            // Raw offset in hours, without daylight saving: UTC+8 gives 28800000 ms, then 28800 s,
            // then 8.0, sent as "8.000000"; UTC+5:30 gives "5.500000". Locale.US keeps the decimal
            // point a dot.
            int timeZoneOffset = tz.getRawOffset();
            float timeZoneOffsetInHours = (timeZoneOffset / 1000.0f) / 3600;
            String offset = String.format(Locale.US, "%f", timeZoneOffsetInHours);
            Log.d("Pairing", deviceID + "  " + offset);
            API_Resources.setDeviceTimeZone(aq, deviceID, offset, new AjaxCallback<JSONObject>() {

                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    super.callback(url, json, status);
                    Log.d("Pairing",String.valueOf(json));
                    try {
                        if (API_Resources.checkSuccess(json)) {

                            // Success fills the bar and stops the countdown so the bar stays full,
                            // then closes this screen and the BeforePairActivity instance.
                            mProgressBar.setProgress(PairingTimeout);
                            mCountDownTimer.cancel();

                            Toast.makeText(mContext, getString(R.string.smartPair_sccess), Toast.LENGTH_LONG).show();
                            finish();
                            BeforePairActivity.getInstance().finish();
                        }
                    } catch (JSONException e) {

                        // A reply without the expected fields sends the same request again with
                        // the same ID, and it is repeated for as long as each reply fails the same
                        // way.
                        setDeviceTimeZone(deviceID);
                    }
                }
            });
        }
    }

    /**
     * The first poll comes 30 s after start. An SSID from the extras wins over the connected
     * network, while the BSSID always comes from the current connection. Off Wi-Fi (no BSSID), or
     * with neither SSID, the screen closes.
     */
    private void StartPairing() {

        // Reset to 4 for the 30/60/90/120 s schedule. The poll is queued before the Wi-Fi checks,
        // so on the finish() paths it stays pending until onStop or onDestroy removes it.
        pairingChance =4;
        AQUtility.postDelayed(pairingRunnable, 30 * 1000);

        if (getBSSID() == null) {
            Toast.makeText(mContext, R.string.network_not_connected, Toast.LENGTH_LONG).show();
            finish();
        } else if (SSID != null) {
            // Arguments in the order doInBackground reads them: SSID, BSSID, password, hidden
            // flag, result count; a count of "1" lets Esptouch finish after one device answers.
            asyncTask = new EsptouchAsyncTask3().execute(SSID, getBSSID(), PW, "NO", "1");

        }else if(getSSID()!=null){
            asyncTask = new EsptouchAsyncTask3().execute(getSSID(), getBSSID(), PW, "NO", "1");

        }else{
            finish();
        }

    }

    public String getSSID() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // WifiInfo wraps UTF-8 network names in double quotes; removing them gives the bare name
        // that Esptouch broadcasts.
        return wifiInfo.getSSID().replace("\"", "");
    }

   public String getBSSID() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // null while the phone is on no Wi-Fi network.
        return wifiInfo.getBSSID() == null ? null : wifiInfo.getBSSID().replace("\"", "");
    }

    public class EsptouchAsyncTask3 extends AsyncTask<String, Void, List<IEsptouchResult>> {
        private final Object mLock = new Object();
        private IEsptouchTask mEsptouchTask;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<IEsptouchResult> doInBackground(String... params) {
            // The task fields are built under mLock, but the long, blocking executeForResults runs
            // outside it.
            int taskResultCount = -1;
            List<IEsptouchResult> resultList = null;
            synchronized (mLock) {
                String apSsid = params[0];
                String apBssid = params[1];
                String apPassword = params[2];
                String isSsidHiddenStr = params[3];
                String taskResultCountStr = params[4];
                boolean isSsidHidden = true;
                // Throws NumberFormatException if the fifth parameter is not an integer;
                // StartPairing always passes "1".
                taskResultCount = Integer.parseInt(taskResultCountStr);
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, isSsidHidden, SmartConfigActivity.this);
                // Each device found is reported through myListener, which starts a delayed server
                // check, while the task keeps running until it has the requested count.
                mEsptouchTask.setEsptouchListener(myListener);
            }

            resultList = mEsptouchTask.executeForResults(taskResultCount);

            return resultList;
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {

        }
    }
}
