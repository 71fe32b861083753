/*
 * Hosts the main signed-in screen: a bottom bar of five buttons swaps fragments into one
 * container, and each fragment is handed a Bundle of stored account values before it is shown. A
 * runnable re-posted through AQUtility refreshes whichever fragment is current, every appInterval
 * milliseconds. onCreate reads the stored IDs, builds the fragments and picks the first page from
 * the "page" intent extra or from Common.AppID. It then checks the server's password session and,
 * for some AppIDs, logs into the camera SDK, whose listener creates the ITHKDeviceManager.
 * onResume reapplies the chosen locale, refreshes the push token and starts the refresh loop,
 * which onPause and onStop cancel; the static instance, mContext and progressDialog fields let
 * other classes reach the live activity.
 */
package hk.com.quavonex.netzhome.Activity;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.solrinor.bean.ImageBean;
import com.solrinor.camera.control.ITHKDeviceManager;
import com.solrinor.camera.control.ITHKStatusListener;
import com.solrinor.camera.control.ITHKUserAccountManager;

import hk.com.quavonex.netzhome.Adapter.SpinnerOfficeAdapter;
import hk.com.quavonex.netzhome.Fragment.CameraFragment;
import hk.com.quavonex.netzhome.Fragment.GridFragment;
import hk.com.quavonex.netzhome.Fragment.GridViewFragment;
import hk.com.quavonex.netzhome.Fragment.ProfileFragment;
import hk.com.quavonex.netzhome.Fragment.RoomFragment;
import hk.com.quavonex.netzhome.Fragment.RulesFragment;
import hk.com.quavonex.netzhome.Fragment.SceneFragment;
import hk.com.quavonex.netzhome.Fragment.Tag_fragment_base;
import hk.com.quavonex.netzhome.Model.Common;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.common.API_Resources;
import hk.com.quavonex.netzhome.utils.SPUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuActivity extends LocalizationActivity implements View.OnClickListener {
    /**
     * Assigned inside onCreate's main try block, after the first fragment is opened. If anything
     * before that throws, the outer catch swallows it and this keeps its previous value.
     */
    private static MenuActivity instance;
    /**
     * Static and set to this in onCreate; the SPUtils reads, the Toasts and the refresh runnable
     * all use it. It is null until the first onCreate, which is why the runnable checks it before
     * testing the network.
     */
    public static Context mContext;
    SpinnerOfficeAdapter adapter;
    private AQuery aq;
    /**
     * Delay in milliseconds between refresh runs (7000 ms = 7 s); the first run after onResume
     * uses 200 ms instead.
     */
    long appInterval = 7000L;
    private DeviceManager deviceManager;

    private ViewHolder viewHolder;
    private FragmentManager fragmentMgr;
    /**
     * Index into the ViewHolder arrays: 0 scenes (button1), 1 rooms (button2), 2 device grid
     * (button3), 3 profile (button4), 4 rules (button5). onClick ignores a tap on the index that
     * is already active.
     */
    private int activatedButton = 0;
    /**
     * Fragment instances are kept and reused, so each page keeps its arguments Bundle between
     * visits; the open methods create one only if the field is still null.
     */
    Fragment gridViewFragment;
    Fragment profileFragment;
    /**
     * Created in onCreate only when AppID is "102"; for other AppIDs openIfThenFragment creates it
     * on first use.
     */
    Fragment ifThenFragment;
    Fragment roomFragment;
    Fragment sceneFragment;
    /**
     * Static; created only when onCreate finds no network, so on a device that started online it
     * stays null and the runnable's show and dismiss calls are skipped.
     */
    public static ProgressDialog progressDialog;
    /**
     * Each run checks connectivity, refreshes data for the current fragment's type, then re-posts
     * itself. A NullPointerException thrown anywhere in the body jumps past the re-post, so the
     * loop stops until the next onResume posts it again.
     */
    private final Runnable refreshDataRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (mContext != null) {
                    // While offline every run shows the Toast and the dialog; the first run that
                    // finds the network dismisses the dialog.
                    if (!API_Resources.isOnline(mContext)) {
                        Toast.makeText(mContext, R.string.network_not_connected, Toast.LENGTH_LONG).show();
                        if (progressDialog != null)
                            progressDialog.show();
                    } else {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }
                }
                // currentFrag is set only by the scene, room, profile and rules open methods.
                // openGridViewFragment leaves it unchanged, so the branch taken here follows the
                // last page opened through one of those methods.
                if (currentFrag != null) {
                    if (currentFrag instanceof GridFragment) {
                        deviceManager.updateDeviceList();
                    }
                    if (currentFrag instanceof ProfileFragment) {
                        // Re-fetches the received-device count from the server and pushes it into
                        // the profile fragment when the reply arrives.
                        getReceivedDeviceCount();
                    }
                    if (currentFrag instanceof RoomFragment) {
                        ((RoomFragment) roomFragment).refresh();
                    }
                    // The camera branch also refreshes the shared device list, and retries the SDK
                    // login whenever DeviceManager reports the camera as not initialised.
                    if (currentFrag instanceof CameraFragment) {
                        deviceManager.updateDeviceList();
                        // ithkDeviceManager is created only in the login listener on status 0, so
                        // the fragment refresh waits for a successful SDK login.
                        if (ithkDeviceManager != null) {
                            ((CameraFragment) currentFrag).refresh();
                            Log.v("solrinor", "get Device");
                        }
                        try {
                            if (!DeviceManager.getSharedManager().isInitCamera()) {
                                initCamSDK();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (currentFrag instanceof SceneFragment) {
                        ((SceneFragment) currentFrag).refresh();
                    }

                }

                // Removing before posting keeps a single pending callback, even when onResume has
                // already queued one.
                AQUtility.removePost(refreshDataRunnable);
                AQUtility.postDelayed(refreshDataRunnable, appInterval);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    };
    public Fragment currentFrag;

    /**
     * The arguments are written before setFragment so the replacing transaction shows the fragment
     * with current stored values; currentFrag is then updated so the refresh loop and back
     * handling target it.
     */
    public void openSceneFragment() {
        if (sceneFragment == null) {
            sceneFragment = new SceneFragment();
        }

        putArgsTofragments(sceneFragment);
        setFragment(sceneFragment);
        currentFrag = sceneFragment;
    }

    public void openRoomFragment() {
        if (roomFragment == null) {
            roomFragment = new RoomFragment();
        }

        putArgsTofragments(roomFragment);
        setFragment(roomFragment);
        currentFrag = roomFragment;
    }


    /**
     * Does not assign currentFrag. Because putArgsTofragments merges into an existing Bundle, a
     * "deviceType" put earlier by the filtered overload stays in the arguments after this call.
     */
    public void openGridViewFragment() {

        if (gridViewFragment == null) {
            gridViewFragment = new GridViewFragment();
        }

        putArgsTofragments(gridViewFragment);

        setFragment(gridViewFragment);
    }

    /**
     * Same as the unfiltered version, but adds a "deviceType" argument such as "Light" for the
     * grid to filter on.
     */
    public void openGridViewFragment(String deviceType) {

        if (gridViewFragment == null) {
            gridViewFragment = new GridViewFragment();
            Log.v("putArgsToGridView", "hi");
        }

        putArgsTofragments(gridViewFragment, deviceType);

        setFragment(gridViewFragment);
    }

    public void openProfileFragment() {
        if (profileFragment == null) {
            profileFragment = new ProfileFragment();
        }

        putArgsTofragments(profileFragment);
        setFragment(profileFragment);
        currentFrag = profileFragment;
    }

    public void openIfThenFragment() {
        if (ifThenFragment == null) {
            ifThenFragment = new RulesFragment();
        }
        putArgsTofragments(ifThenFragment);
        setFragment(ifThenFragment);
        currentFrag = ifThenFragment;
    }

    /**
     * ProgressDialog.show displays the dialog at once; it cannot be cancelled, and its window
     * background is made transparent so the custom layout set afterwards is the only thing
     * visible.
     */
    private void createProgressDialog() {
        progressDialog = ProgressDialog.show(this, null, null, true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(null);
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.progressdialog_trans);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        try {
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
            }
            mContext = this;
            if (!API_Resources.isOnline(mContext)) {
                createProgressDialog();
            }
            aq = new AQuery(mContext);
            this.fragmentMgr = getSupportFragmentManager();

            // Copies the stored user ID and password session into Common's static fields for code
            // that reads them there.
            Common.UserID = SPUtils.getString(getApplication(), "USERID");
            Common.PW_Session = SPUtils.getString(getApplication(), "PW_SESSION");
            deviceManager = DeviceManager.getSharedManager(getApplication());
            deviceManager.updateDeviceList();

            initView();
            gridViewFragment = new GridViewFragment();
            roomFragment = new RoomFragment();
            profileFragment = new ProfileFragment();
            sceneFragment = new SceneFragment();
            // Compares AppID with a literal, so Common.AppID must be non-null; otherwise the outer
            // catch skips the rest of onCreate.
            if (Common.AppID.equals("102"))
                ifThenFragment = new RulesFragment();

            // With a "page" extra, "device" opens the grid, filtered by the "deviceType" extra
            // when that extra is one of four known values. Any other page value opens the
            // unfiltered grid. In both cases button index 2 is active.
            if (getIntent().getStringExtra("page") != null) {
                switch (getIntent().getStringExtra("page")) {
                    case "device": {
                        activatedButton = 2;
                        String deviceType = getIntent().getStringExtra("deviceType");
                        // "deviceType" must be present when page is "device": a null value throws
                        // here, and the outer catch then skips the rest of onCreate, including
                        // instance, button colours and the session check.
                        Log.v("deviceTypeMenuActivity", deviceType);
                        if (!deviceType.isEmpty()) {

                            // Socket, Light, Sensor and Camera each pass the same string on as the
                            // filter; an unknown non-empty value falls back to the unfiltered
                            // grid.
                            switch (deviceType) {
                                case "Socket":
                                    openGridViewFragment("Socket");
                                    break;
                                case "Light":
                                    openGridViewFragment("Light");
                                    break;
                                case "Sensor":
                                    openGridViewFragment("Sensor");
                                    break;
                                case "Camera":
                                    openGridViewFragment("Camera");
                                    break;
                                default:
                                    openGridViewFragment();
                                    break;
                            }

                        } else {
                            activatedButton = 2;
                            openGridViewFragment();
                        }

                        break;
                    }
                    default:
                        activatedButton = 2;
                        openGridViewFragment();
                        break;

                }
            } else {
                // With no "page" extra, AppIDs 110, 111, 112 and 115 start on the device grid
                // (index 2); every other AppID starts on scenes (index 0).
                switch (Common.AppID) {
                    case "110":
                    case "111":
                    case "112":
                    case "115":
                        activatedButton = 2;
                        openGridViewFragment();
                        break;
                    default:
                        activatedButton = 0;
                        openSceneFragment();
                        break;
                }
            }
            instance = this;
            setActivatedButtonColor();
            // Asynchronous: the session comparison and any forced logout happen later, in the
            // AjaxCallback.
            checkPwSession();

            try {
                // The listener is registered before any login call so the SDK's status reaches it.
                // AppIDs other than 102, 110, 112 and 115 mark the camera as initialised without
                // logging in, which also stops the refresh loop from calling initCamSDK. The four
                // listed IDs log out of the SDK first and then log in again.
                ithkUserAccountManager = new ITHKUserAccountManager(this);
                initListener();
                if (
                        (!Common.AppID.equals("102")) &&
                                (!Common.AppID.equals("110")) &&
                                (!Common.AppID.equals("112")) &&
                                (!Common.AppID.equals("115"))
                )

                {
                    DeviceManager.getSharedManager().setIsInitCamera(true);
                } else {
                    clearSDK();
                    initCamSDK();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static MenuActivity getInstance() {
        return instance;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the refresh loop while the activity is not visible; onResume restarts it.
        AQUtility.removePost(refreshDataRunnable);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    public void onBackPressed() {
        // Grid, room and scene fragments handle Back themselves. Other pages finish the activity,
        // and super.onBackPressed is not called, so the back-stack entries added by setFragment
        // are not popped here.
        if (currentFrag instanceof GridFragment) {
            ((Tag_fragment_base) currentFrag).onBackPress();
        } else if (currentFrag instanceof RoomFragment) {
            ((RoomFragment) currentFrag).onBackPress();
        } else if (currentFrag instanceof SceneFragment) {
            ((SceneFragment) currentFrag).onBackPress();
        } else {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing 0, 0 turns off the transition animation for this activity.
        overridePendingTransition(0, 0);
        // Applies the language chosen through LocalizationActivity to the JVM default locale and
        // to the base context's resources, so strings loaded afterwards use it.
        Locale locale = getCurrentLanguage();
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        // Token work starts only when Play Services are available, and the network part runs on an
        // AsyncTask.
        getTokenInBackground();

        if (deviceManager == null)
            deviceManager = DeviceManager.getSharedManager(getApplication());
        AQUtility.removePost(refreshDataRunnable);
        // First refresh 200 ms after resume; the runnable then re-posts itself every appInterval.
        AQUtility.postDelayed(refreshDataRunnable, 200);

    }

    @Override
    protected void onPause() {
        super.onPause();
        AQUtility.removePost(refreshDataRunnable);
    }

    public void setFragment(Fragment fragment) {
        // Each switch replaces the container's contents and pushes a back-stack entry tagged with
        // the class name string, so switching pages repeatedly adds more entries. commit schedules
        // the transaction rather than running it immediately.
        fragmentMgr.beginTransaction()
                .replace(R.id.container, fragment, fragment.getClass().toString())
                .addToBackStack(fragment.getClass().toString())
                .commit();
    }

    private void initView() {
        initBotBtns();
    }

    /**
     * Slot i of each array holds the views for button i+1. Only the layouts get the click
     * listener, and the null check skips any layout the inflated view doesn't contain.
     */
    private void initBotBtns() {
        viewHolder.bottomBtnLayouts[0] = (LinearLayout) findViewById(R.id.content_menu_button1_layout);
        viewHolder.bottomBtnLayouts[1] = (LinearLayout) findViewById(R.id.content_menu_button2_layout);
        viewHolder.bottomBtnLayouts[2] = (LinearLayout) findViewById(R.id.content_menu_button3_layout);
        viewHolder.bottomBtnLayouts[3] = (LinearLayout) findViewById(R.id.content_menu_button4_layout);
        viewHolder.bottomBtnLayouts[4] = (LinearLayout) findViewById(R.id.content_menu_button5_layout);

        viewHolder.bottomBtnText[0] = (TextView) findViewById(R.id.content_menu_button1_text);
        viewHolder.bottomBtnText[1] = (TextView) findViewById(R.id.content_menu_button2_text);
        viewHolder.bottomBtnText[2] = (TextView) findViewById(R.id.content_menu_button3_text);
        viewHolder.bottomBtnText[3] = (TextView) findViewById(R.id.content_menu_button4_text);
        viewHolder.bottomBtnText[4] = (TextView) findViewById(R.id.content_menu_button5_text);

        viewHolder.bottomBtns[0] = (ImageView) findViewById(R.id.content_menu_button1);
        viewHolder.bottomBtns[1] = (ImageView) findViewById(R.id.content_menu_button2);
        viewHolder.bottomBtns[2] = (ImageView) findViewById(R.id.content_menu_button3);
        viewHolder.bottomBtns[3] = (ImageView) findViewById(R.id.content_menu_button4);
        viewHolder.bottomBtns[4] = (ImageView) findViewById(R.id.content_menu_button5);

        for (LinearLayout btn : viewHolder.bottomBtnLayouts) {
            if (btn != null)
                btn.setOnClickListener(this);
        }
    }

    private void getReceivedDeviceCount() {
        // On a successful reply the count is the length of resData.deviceid; for example, an array
        // of three IDs gives setReceivedDeviceCount(3). A malformed reply throws inside the try
        // and is only logged, leaving the old count shown.
        API_Resources.getReceivedDevices(aq, SPUtils.getString(getApplicationContext(), "USERID"),
                new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                        try {
                            if (API_Resources.checkSuccess(jsonObject)) {

                                JSONArray deviceIds = jsonObject.getJSONObject("resData").getJSONArray("deviceid");
                                if ((MenuActivity.this.profileFragment != null)) {
                                    ((ProfileFragment) MenuActivity.this.profileFragment).setReceivedDeviceCount(deviceIds.length());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Collects seven stored strings plus the app's versionName into a new Bundle. A fragment whose
     * arguments are non-empty gets them merged in, so keys present in both take the fresh values
     * and extra keys are kept; a null or empty arguments Bundle is replaced.
     */
    void putArgsTofragments(Fragment fragment) {
        Bundle globalData = new Bundle();
        globalData.putString("USERID", SPUtils.getString(mContext, "USERID"));
        globalData.putString("APPINTERVAL", SPUtils.getString(mContext, "APPINTERVAL"));
        globalData.putString("TOKEN", SPUtils.getString(mContext, "TOKEN"));
        globalData.putString("USERNAME", SPUtils.getString(mContext, "USERNAME"));
        globalData.putString("PASSWORD", SPUtils.getString(mContext, "PASSWORD"));
        globalData.putString("SAVED_DEVICE_LIST", SPUtils.getString(mContext, "SAVED_DEVICE_LIST"));
        globalData.putString("NICKNAME", SPUtils.getString(mContext, "NICKNAME"));
        // Logs only the key names, not the values.
        Log.v("globaldata", globalData.keySet().toString());
        try {
            // If the package lookup fails, APPVERSION is left out of the Bundle and the other keys
            // are still delivered.
            globalData.putString("APPVERSION",
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (fragment.getArguments() != null && !fragment.getArguments().isEmpty()) {
            fragment.getArguments().putAll(globalData);
        } else {
            fragment.setArguments(globalData);
        }
    }

    /**
     * Identical to the overload above, plus the "deviceType" key; merging means that key stays on
     * the fragment for later unfiltered opens.
     */
    void putArgsTofragments(Fragment fragment, String deviceType) {
        Bundle globalData = new Bundle();
        globalData.putString("USERID", SPUtils.getString(mContext, "USERID"));
        globalData.putString("APPINTERVAL", SPUtils.getString(mContext, "APPINTERVAL"));
        globalData.putString("TOKEN", SPUtils.getString(mContext, "TOKEN"));
        globalData.putString("USERNAME", SPUtils.getString(mContext, "USERNAME"));
        globalData.putString("PASSWORD", SPUtils.getString(mContext, "PASSWORD"));
        globalData.putString("SAVED_DEVICE_LIST", SPUtils.getString(mContext, "SAVED_DEVICE_LIST"));
        globalData.putString("NICKNAME", SPUtils.getString(mContext, "NICKNAME"));
        globalData.putString("deviceType", deviceType);
        Log.v("globaldata", globalData.keySet().toString());
        try {
            globalData.putString("APPVERSION",
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (fragment.getArguments() != null && !fragment.getArguments().isEmpty()) {
            fragment.getArguments().putAll(globalData);
        } else {
            fragment.setArguments(globalData);
        }
    }

    @Override
    public void onAttachFragment(android.app.Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    public boolean mode_select_open;

    /**
     * Resets every icon's tint and every label's colour, then highlights the slot at
     * activatedButton. The bounds checks mean an index of 5 or more only resets; for example,
     * index 4 against arrays of length 5 is tinted.
     */
    private void setActivatedButtonColor() {
        for (ImageView button : viewHolder.bottomBtns) {
            if (button != null) {
                button.setColorFilter(null);
            }

        }
        for (TextView text : viewHolder.bottomBtnText) {
            if (text != null) {
                text.setTextColor(ContextCompat.getColor(mContext, R.color.bottom_btn_text_color));

            }
        }

        if (viewHolder.bottomBtns.length > activatedButton && viewHolder.bottomBtns[activatedButton] != null) {
            // SRC_ATOP tints only the icon's opaque pixels with the "on" colour.
            viewHolder.bottomBtns[activatedButton].setColorFilter(
                    ContextCompat.getColor(mContext, R.color.button_tint_color_on),
                    PorterDuff.Mode.SRC_ATOP);
        }
        if (viewHolder.bottomBtnText.length > activatedButton && viewHolder.bottomBtnText[activatedButton] != null) {
            viewHolder.bottomBtnText[activatedButton].setTextColor(
                    ContextCompat.getColor(mContext, R.color.bottom_btn_text_color_activated));
        }


    }

    @Override
    public void onClick(View v) {
        Log.v("class", v.getClass() + String.valueOf(v.getId()));
        switch (v.getId()) {
            case R.id.content_menu_button1_layout:
                if (activatedButton != 0) {
                    activatedButton = 0;
                    openSceneFragment();
                    setActivatedButtonColor();
                }
                break;
            case R.id.content_menu_button2_layout:
                if (activatedButton != 1) {
                    activatedButton = 1;
                    openRoomFragment();
                    setActivatedButtonColor();
                    SceneFragment.quitEditMode = true;
                }
                break;
            case R.id.content_menu_button5_layout:
                if (activatedButton != 4) {
                    activatedButton = 4;
                    openIfThenFragment();
                    setActivatedButtonColor();
                    SceneFragment.quitEditMode = true;
                }
                break;

            case R.id.content_menu_button3_layout:
                if (activatedButton != 2) {
                    activatedButton = 2;
                    openGridViewFragment();
                    setActivatedButtonColor();
                    SceneFragment.quitEditMode = true;

                }
                break;
            case R.id.content_menu_button4_layout:
                if (activatedButton != 3) {
                    activatedButton = 3;
                    openProfileFragment();
                    setActivatedButtonColor();
                    SceneFragment.quitEditMode = true;

                }
                break;
            // These cases cast currentFrag to Tag_fragment_base, so they throw ClassCastException,
            // or NullPointerException when it is null, unless the current page is of that type.
            // Delete and edit-order both call editMode.
            case R.id.bottom_sheet_shareDevice:
                ((Tag_fragment_base) currentFrag).shareMode();
                break;
            case R.id.bottom_sheet_deleteDevice:
                ((Tag_fragment_base) currentFrag).editMode();
                break;
            case R.id.bottom_sheet_editOrder:
                ((Tag_fragment_base) currentFrag).editMode();
                break;
        }
    }

    /**
     * Each array has one slot per bottom button; the slot index equals the button number minus one
     * and matches activatedButton.
     */
    private class ViewHolder {
        LinearLayout[] bottomBtnLayouts = new LinearLayout[5];
        TextView[] bottomBtnText = new TextView[5];
        ImageView[] bottomBtns = new ImageView[5];
        ImageView background_image;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    /**
     * Request code given to the Play Services error dialog; onActivityResult here does not check
     * request codes, so that dialog's result also runs saveCameraImage.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-recoverable error also shows the
     * resolution dialog, but the result is still false, so no token is fetched on this resume.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i("token", "Get token error.");

            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.i("token", "This device is NOT supported.");
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Runs on every resume. The server is only updated when the fresh token differs from the
     * stored one. The old stored token is sent along, and the new one is saved once the server
     * replies; without a reply it is sent again on the next resume.
     */
    private void getTokenInBackground() {
        Log.i("token", "getTokenInBackground");
        if (checkPlayServices()) {
            AsyncTask getToken = new AsyncTask() {
                @Override
                protected Object doInBackground(final Object[] objects) {
                    Log.i("token", "getTokenInBackground AsyncTask");
                    InstanceID instanceID = InstanceID.getInstance(mContext);
                    try {
                        // getToken blocks on network I/O, which is why it runs in doInBackground.
                        // An IOException is only logged, so nothing is sent and the next resume
                        // tries again.
                        token = instanceID.getToken(Common.SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                        if ((token != null) && (!token.equals(SPUtils.getString(mContext, "TOKEN")))) {
                            // Sends the user ID, the new token and the previously stored token in
                            // one request.
                            API_Resources.updateUserToken(aq, SPUtils.getString(mContext, "USERID"),
                                    token, SPUtils.getString(mContext, "TOKEN"), new AjaxCallback<JSONObject>() {
                                        @Override
                                        public void callback(String url, JSONObject object, AjaxStatus status) {
                                            super.callback(url, object, status);
                                            // Saves the new token for any non-null reply, without
                                            // checking resCode.
                                            if (object != null) {
                                                SPUtils.putString(mContext, "TOKEN", token);
                                            }
                                            Log.v("updateToken", String.valueOf(object));
                                        }
                                    });
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
            // The argument is a placeholder; doInBackground ignores its parameters.
            getToken.execute(new Object());
        }
    }

    /**
     * Last token fetched in the background task; the update callback reads it when saving, so it
     * must be assigned before the request is sent.
     */
    String token;

    private void checkPwSession() {
        // Does nothing unless resCode is "200". A null reply throws on getString and is only
        // logged. When the sessions differ, logout happens only if the logout request itself
        // returns "200".
        API_Resources.getUserMode(aq, SPUtils.getString(mContext, "USERID"), new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
                try {
                    if (object.getString("resCode").equals("200")) {
                        String pw_session;
                        pw_session = object.getJSONObject("resData").getString("pw_session");

                        // Session changed elsewhere: log out on this device
                        if (!pw_session.equals(SPUtils.getString(mContext, "PW_SESSION"))) {
                            API_Resources.Logout(aq, SPUtils.getString(mContext, "USERID"),
                                    SPUtils.getString(mContext, "TOKEN"), new AjaxCallback<JSONObject>() {
                                        @Override
                                        public void callback(String url, JSONObject object, AjaxStatus status) {
                                            super.callback(url, object, status);
                                            try {
                                                if (object.getString("resCode").equals("200")) {
                                                    logout();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }


                                        }
                                    });
                        }
                        // The nickname step runs even when a logout has just been requested. It
                        // stores the value before asking both fragments to update, so they read
                        // the new name from preferences.
                        if (!object.getJSONObject("resData").isNull("nickname")) {
                            String nickName;
                            nickName = object.getJSONObject("resData").getString("nickname");
                            Log.v("nickname", nickName);
                            SPUtils.putString(mContext, "NICKNAME", nickName);
                            if (sceneFragment != null) {
                                ((SceneFragment) sceneFragment).updateNickName();
                            }
                            if (profileFragment != null) {
                                ((ProfileFragment) profileFragment).updateNickName();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears every notification first. The AsyncTask's background step only posts the real work
     * back to the UI thread, because starting an activity and finishing this one must happen
     * there.
     */
    private void logout() {
        NotificationManager notificationManager = (NotificationManager) mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        AsyncTask logoutTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    MenuActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stored account data is wiped, and FIRSTOPEN is set false before the
                            // login screen starts.
                            SPUtils.clearAccount(mContext);
                            SPUtils.putBoolean(mContext, "FIRSTOPEN", false);
                            Intent intent;
                            if (Common.AppID.equals("102")) {
                                intent = new Intent(MenuActivity.this, LoginActivity2.class);
                            } else {
                                intent = new Intent(MenuActivity.this, LoginActivity.class);
                            }
                            // CLEAR_TASK with NEW_TASK empties the task, so Back from the login
                            // screen cannot return to this activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MenuActivity.this.startActivity(intent);
                            MenuActivity.this.finish();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        logoutTask.execute(new Object());
    }

    ITHKUserAccountManager ithkUserAccountManager;
    ITHKDeviceManager ithkDeviceManager;

    /**
     * Starts an SDK login with the stored username, an empty second argument, 0 and Common.pCode.
     * The result comes back only through the listener set in initListener, which onCreate installs
     * before any call to this method.
     */
    private void initCamSDK() {
        String account = SPUtils.getString(mContext, "USERNAME");
        String pcode = Common.pCode;
        ithkUserAccountManager.userLogin(account, "", 0, pcode);
    }

    /**
     * Safe to call before the manager exists; the null check makes it do nothing then.
     */
    public void clearSDK() {
        if (ithkUserAccountManager != null) {
            ithkUserAccountManager.userLogout();
        }
    }

    /**
     * Status 0 marks the camera as initialised and creates the device manager. Status 1 logs out
     * of the SDK; if the initialised flag is still false, the refresh loop retries the login on
     * its next camera-page run. Status 2 is only logged.
     */
    private void initListener() {

        //设置初始化监听
        ithkUserAccountManager.setUserLoginUListener(new ITHKStatusListener() {

            @Override
            public void ithkStatus(int status) {

                Log.i("initsss", "初始化状态码: " + status);

                if (status == 0) {
                    Log.i("初始化SDK", "ithkStatus: 》》》初始化成功");
                    // getSharedManager() without arguments can return null here, so the flag is
                    // set only when the shared manager exists.
                    if (DeviceManager.getSharedManager() != null)
                        DeviceManager.getSharedManager().setIsInitCamera(true);
                    ithkDeviceManager = new ITHKDeviceManager(mContext);
                    // The list listener only prints the SDK's JSON text when status is 0; nothing
                    // else here reads it.
                    ithkDeviceManager.setGetDeivceListListener(new ITHKStatusListener() {

                        @Override
                        public void ithkStatus(int status) {
                            if (status == 0) {
                                System.out.println("摄像机列表->" + ithkDeviceManager.deviceListJsonChar);
                            }
                        }
                    });
                    // Requests the camera list with the arguments 1 and 500; the reply arrives
                    // through the listener set just above.
                    ithkDeviceManager.getDeviceListPage(1, 500);
                } else if (status == 1) {
                    clearSDK();
                    Log.i("初始化SDK", "ithkStatus: 1");
                } else if (status == 2) {
                    Log.i("初始化SDK", "ithkStatus: 》》》厂商代码错误");
                } else if (status == 1) {
                    Log.i("初始化SDKlala", "ithkStatus: 》》》提交参数错误");
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("CAM_CACHE_PATH+filename", "onActivityResult");
        saveCameraImage();
    }

    /**
     * Reads the sid and bitmap held by the ImageBean singleton and saves the bitmap as
     * "thumbnail_<sid>.png"; for example, sid "A1" gives thumbnail_A1.png. Failures are logged,
     * not rethrown.
     */
    private void saveCameraImage() {
        try {
            String sid = ImageBean.getInstance().getSid();
            Bitmap bitmap = ImageBean.getInstance().getBitmap();
            if (sid != null && bitmap != null)
                saveBitmap("thumbnail_" + sid + ".png", bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The path is plain string concatenation, so Common.CAM_CACHE_PATH must end with a separator.
     * The directory is created if missing, and the stream is closed in finally even when compress
     * throws.
     */
    private void saveBitmap(String filename, Bitmap bmp) {
        FileOutputStream fos = null;
        try {
            File dir = new File(Common.CAM_CACHE_PATH);
            if (!dir.exists())
                dir.mkdirs();
            Log.v("CAM_CACHE_PATH+filename", Common.CAM_CACHE_PATH + filename);
            fos = new FileOutputStream(Common.CAM_CACHE_PATH + filename);
            // PNG is lossless, so the quality value 80 has no effect on the output; any existing
            // file with the same name is overwritten.
            bmp.compress(Bitmap.CompressFormat.PNG, 80, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
