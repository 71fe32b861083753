/*
 * Collects the Wi-Fi name, password and a device ID for pairing. The ID is either typed into the
 * ID field or read from a QR code by the embedded scanner. A tap on the next button and a decoded
 * scan both set deviceID and call checkUDID. That method saves the Wi-Fi pair to shared
 * preferences, then opens PairInstructionActivity for a 15-character ID that passes the local
 * prefix check, or sends 31- and 16-character IDs to the server through checkCameraId, whose reply
 * may open CameraPairActivity. The scanner stays hidden behind barcodeImageView until the camera
 * permission is held and the image is tapped. While resumed, a receiver closes the page when Wi-Fi
 * is not connected.
 */
package hk.com.quavonex.netzhome.Activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import hk.com.quavonex.netzhome.Model.Common;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.Untils.AppUnity;
import hk.com.quavonex.netzhome.common.API_Resources;
import hk.com.quavonex.netzhome.utils.SPUtils;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class PairActivity extends LocalizationActivity {

    final String LogTag = getClass().getSimpleName();

    private Context mContext;
    DecoratedBarcodeView barcodeView;
    private AQuery aq;

    EditText deviceIDEditText;

    ImageView barcodeImageView;
    ImageView nextBtn;
    ImageView show_pw;


    LinearLayout linearLayout;

    /**
     * Shared input for checkUDID: next_page sets it from the edit field and the scan callback sets
     * it from the decoded text; it stays null until one of them runs.
     */
    String deviceID = null;

    private View.OnClickListener next_page = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AppUnity.hideKeyboard(PairActivity.this, v);
            // Trimming first means spaces around a pasted code do not change the length that
            // checkUDID uses to classify the ID.
            deviceID = deviceIDEditText.getText().toString().trim();


            checkUDID();

        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.pair_page2);
        mContext = this;

        // An exception thrown while wiring the views is only printed, so the activity still opens
        // with whatever was set up before the failure.
        try {

            aq = new AQuery(this);
            aq.id(R.id.pair_page2_backBtn).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PairActivity.this.finish();
                }
            });
            // initViews writes the SSID field through aq, so aq has to be created before this
            // call.
            initViews();

            initQRScan();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {

        super.onResume();
        // The chosen language is reapplied to the base context resources on every resume, so
        // strings loaded afterwards follow the current language setting.
        Locale locale = getCurrentLanguage();
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.accent));

        // The flag stops the receiver being registered twice; onPause unregisters it and clears
        // the flag, so registration is paired with each resume and pause.
        if (!isRegisterWifiStateChange) {
            IntentFilter filters = new IntentFilter();
            filters.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filters.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(mWifiStateChangedReceiver, filters);
            isRegisterWifiStateChange = true;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the camera and showing the scan image again means that returning to this page
        // needs another tap on the image to scan.
        barcodeView.pause();
        barcodeImageView.setVisibility(View.VISIBLE);
        if (isRegisterWifiStateChange) {
            try {
                // If unregistering throws, the exception is only printed and the flag stays true,
                // so the next onResume does not register again.
                unregisterReceiver(mWifiStateChangedReceiver);
                isRegisterWifiStateChange = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //Save Wifi name and password to SP
    //Use SPUtils.getString(context, "WIFINAME") to get
    //Use SPUtils.getString(context, "WIFIPASS") to get
    private  void saveWifiInfoToSP(String ssid, String password){
        // Only null values are rejected; empty strings pass this check and overwrite the stored
        // name and password.
        if(ssid != null && password != null) {
            SPUtils.putString(mContext, "WIFINAME", ssid);
            SPUtils.putString(mContext, "WIFIPASS", password);
        } else {
            Log.i(LogTag, "Save Wifi info to SP failed. SSID or Password is null");
        }
    }

    /**
     * Fills the SSID field with the current network, restores the stored password, wires the click
     * listeners and applies the stored show/hide password preference.
     */
    private void initViews() {

        Log.d("flow", this.getLocalClassName() + "  initView");

        // compare the current SSID with the one saved in SP

        String apssid = getSSID();
        String savedSSID = SPUtils.getString(mContext, "WIFINAME");
        Log.i(LogTag, "AP info : " + savedSSID);
        Log.i(LogTag, "GET SSID : " + apssid);

        linearLayout = (LinearLayout) findViewById(R.id.pair_Layout);

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.compoundBarcodeView);
        barcodeImageView = (ImageView) findViewById(R.id.barcode_imageView);
        deviceIDEditText = (EditText) findViewById(R.id.PAIR_ID);
        nextBtn = (ImageView) findViewById(R.id.pair_page_nextBtn);
        show_pw = (ImageView) findViewById(R.id.pair_page2_show_password);
        aq.id(R.id.PAIR_SSID).text(apssid);
        // The password is restored only for the same network: connected to Home with WIFINAME Home
        // fills PAIR_PW, while a different saved name leaves the field as the layout defines it.
        if(apssid.equals(savedSSID)){
            aq.id(R.id.PAIR_PW).text(SPUtils.getString(mContext, "WIFIPASS"));
        }


        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        if (barcodeView != null) {
            barcodeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the live scanner only dismisses the keyboard, which keeps it from
                    // covering the camera preview.
                    AppUnity.hideKeyboard(mContext, v);

                }
            });
        }

        if (nextBtn != null) {
            nextBtn.setOnClickListener(next_page);
        }

        if (show_pw != null) {
            show_pw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the stored preference on each tap: if HIDE_PASSWORD is true the field
                    // turns to plain text, the flag is stored as false and the tint is removed;
                    // otherwise the field is masked and tinted grey, so the grey tint always marks
                    // the hidden state.
                    if(SPUtils.getBoolean(mContext, "HIDE_PASSWORD")){
                        aq.id(R.id.PAIR_PW).getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
                        SPUtils.putBoolean(mContext, "HIDE_PASSWORD", false);
                        show_pw.setColorFilter(null);
                    } else {
                        aq.id(R.id.PAIR_PW).getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        SPUtils.putBoolean(mContext, "HIDE_PASSWORD", true);
                        show_pw.setColorFilter(ContextCompat.getColor(PairActivity.this, R.color.Grey));
                    }
                }
            });
        }


        // Applies the stored preference at start-up, so the field's input type and the icon tint
        // match what the toggle last saved.
        if(SPUtils.getBoolean(mContext, "HIDE_PASSWORD")) {
            aq.id(R.id.PAIR_PW).getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            show_pw.setColorFilter(ContextCompat.getColor(this, R.color.Grey));
        }else {
            aq.id(R.id.PAIR_PW).getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
            show_pw.setColorFilter(null);
        }


    }


    boolean isRegisterWifiStateChange = false;
    /**
     * Reads the Wi-Fi NetworkInfo from ConnectivityManager instead of the intent extras, so both
     * registered actions lead to the same connectivity check.
     */
    private BroadcastReceiver mWifiStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager myConnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo myNetworkInfo = myConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            WifiManager myWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            myWifiManager.getConnectionInfo();
            //if wifi not connected, close the page

            if (myNetworkInfo.isConnected() == false) {
                // The toast uses mContext, which is still valid right after finish(), so the
                // message appears over the next screen.
                finish();
                Toast.makeText(mContext, R.string.network_not_connected, Toast.LENGTH_LONG).show();
            }

        }
    };

    /**
     * Android reports an SSID that decodes as UTF-8 inside double quotes, so "Home" becomes Home
     * here; this is the form compared with WIFINAME in initViews.
     */
    public String getSSID() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getSSID().replace("\"", "");
    }

    public String getBSSID() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getBSSID().replace("\"", "");
    }

    @Override
    protected void onStop() {
        // The camera preview is paused before the superclass stop runs.
        barcodeView.pause();
        super.onStop();
    }

    private void initQRScan() {
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.compoundBarcodeView);
        // The scanner's prompt text is cleared until a tap starts scanning, when barcodePress sets
        // it to a single space.
        barcodeView.setStatusText(null);
        barcodeImageView = (ImageView) findViewById(R.id.barcode_imageView);

        barcodeImageView.setOnClickListener(barcodePress);

    }

    private View.OnClickListener barcodePress = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Without the camera permission, a tap only asks for it and does not start the
            // scanner; scanning starts on a later tap once the permission is held.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(PairActivity.this,
                        new String[]{Manifest.permission.CAMERA}, 50);

            } else {
                barcodeImageView.setVisibility(View.GONE);
                barcodeView.setVisibility(View.VISIBLE);
                // decodeSingle delivers at most one result to callback per tap, and resume starts
                // the camera preview that feeds it.
                barcodeView.decodeSingle(callback);
                barcodeView.resume();
                barcodeView.setStatusText(" ");

                AppUnity.hideKeyboard(PairActivity.this, PairActivity.this.getWindow().getDecorView());

            }
        }
    };

    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            try {
                // The camera is paused first, so no more frames are decoded while the ID is being
                // checked.
                barcodeView.pause();

                if (result != null) {
                    // A null result leaves deviceID at its previous value, and checkUDID still
                    // runs on that value.
                    deviceID = result.getText();

                }

                checkUDID();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }

    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PairActivity.this.finish();
    }

    /**
     * Asks the server whether a camera ID and sid are valid. cameraId is null when only a
     * 16-character sid was given. On success, opens CameraPairActivity with the product code and
     * Wi-Fi details; every failure path shows the scan image again.
     */
    private void checkCameraId(String cameraId, String sid) {


        Log.v("sid", sid);
        String userID = SPUtils.getString(mContext, "USERID");
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                // A null object means no JSON reply could be obtained, so only the scan image is
                // shown again, with no toast.
                super.callback(url, object, status);
                // no response from the server
                if (object == null) {
                    barcodeImageView.setVisibility(View.VISIBLE);
                    return;
                }
                Log.v("object", object.toString());
                try {
                    // resCode is compared with the string "200"; a reply that carries it as a JSON
                    // number would match neither this branch nor the 403 branch and would only
                    // reshow the scan image.
                    if (object.get("resCode").equals("200")) {
                        if (!object.isNull("resData")) {
                            JSONObject resData = object.getJSONObject("resData");
                            if (!resData.isNull("customer_code")) {
                                String id = resData.getString("customer_code");
                                // The same rule as checkUDID: the first character must equal
                                // CustomerID's, and characters 2 to 4 must equal CustomerID's or
                                // be 888; index 1 is never compared. With CustomerID AB123CD,
                                // AZ123X and AZ888X pass, while BZ123X fails. A customer_code
                                // shorter than 5 characters throws here and is caught below as a
                                // wrong code.
                                if (id.charAt(0) != Common.CustomerID.charAt(0) || !(id.substring(2, 5).equals(Common.CustomerID.substring(2, 5)) || id.substring(2, 5).equals("888"))) {
                                    Toast.makeText(mContext, R.string.wrong_qr_code, Toast.LENGTH_SHORT).show();
                                    barcodeImageView.setVisibility(View.VISIBLE);
                                } else if (!resData.isNull("product_code")) {
                                    String product_code = resData.getString("product_code");
                                    Intent intent = new Intent(mContext, CameraPairActivity.class);
                                    intent.putExtra("product_code", product_code);
                                    // The Wi-Fi name and password are read from the fields when
                                    // the reply arrives, not when the request was sent.
                                    intent.putExtra("pairSSID", aq.id(R.id.PAIR_SSID).getText().toString());
                                    String pairPW = aq.id(R.id.PAIR_PW).getText().toString();
                                    if(!pairPW.isEmpty()) {
                                        intent.putExtra("pairPW", pairPW);
                                    } else{
                                        intent.putExtra("pairPW", "");
                                    }
                                    startActivity(intent);
                                    // Finishing here removes this page from the back stack, so
                                    // going back from CameraPairActivity does not return to it.
                                    finish();

                                } else {
                                    Toast.makeText(mContext, R.string.wrong_qr_code, Toast.LENGTH_SHORT).show();
                                    barcodeImageView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                Toast.makeText(mContext, R.string.wrong_qr_code, Toast.LENGTH_SHORT).show();
                                barcodeImageView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Toast.makeText(mContext, R.string.wrong_qr_code, Toast.LENGTH_SHORT).show();
                            barcodeImageView.setVisibility(View.VISIBLE);
                        }
                    }else if (object.get("resCode").equals("403")) {
                        Toast.makeText(mContext, R.string.wrong_qr_code, Toast.LENGTH_SHORT).show();
                        barcodeImageView.setVisibility(View.VISIBLE);
                    } else {
                        barcodeImageView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, R.string.wrong_qr_code, Toast.LENGTH_SHORT).show();
                    barcodeImageView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Everything that follows the request, including navigation and restoring the scan image,
        // happens in cb.
        API_Resources.checkCameraUDIDValid(aq, userID, cameraId, sid, cb);

    }


    private void checkUDID() {

        // The Wi-Fi fields are saved before the ID is checked, so they are stored even when the ID
        // is rejected.
        saveWifiInfoToSP(aq.id(R.id.PAIR_SSID).getText().toString(), aq.id(R.id.PAIR_PW).getText().toString());
        // Copies the ID into the edit field, so a scanned ID becomes visible and can be corrected
        // by hand.
        deviceIDEditText.setText(deviceID);

        if (deviceID.isEmpty()) {
            barcodeImageView.setVisibility(View.VISIBLE);
        } else if (deviceID.length() == 15 && deviceID.charAt(0) == Common.CustomerID.charAt(0) && (deviceID.substring(2, 5).equals(Common.CustomerID.substring(2, 5)) || deviceID.substring(2, 5).equals("888"))) {


            AppUnity.hideKeyboard(mContext, getWindow().getDecorView());

            Intent intent = new Intent(mContext, PairInstructionActivity.class);
            intent.putExtra("deviceID", deviceID);
            intent.putExtra("pairSSID", aq.id(R.id.PAIR_SSID).getText().toString());
            intent.putExtra("pairPW", aq.id(R.id.PAIR_PW).getText().toString());
            startActivity(intent);
            // Passing 0 for both animations switches to the instruction screen with no transition.
            overridePendingTransition(0, 0);
            finish();
        } else if (deviceID.length() == 31) {
            checkCameraId(deviceID.substring(0, 15), deviceID.substring(15, 31));
        } else if (deviceID.length() == 16) {
            checkCameraId(null, deviceID);
        } else {
            // Any other length falls here, and so does a 15-character ID with the wrong prefix,
            // since it matches neither the 31 nor the 16 branch.
            Toast.makeText(mContext, R.string.wrong_qr_code, Toast.LENGTH_SHORT).show();
            barcodeImageView.setVisibility(View.VISIBLE);
        }
    }


}
