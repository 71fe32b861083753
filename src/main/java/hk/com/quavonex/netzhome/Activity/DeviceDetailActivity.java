/*
 * Shows one device, chosen by the DEVICEID intent extra, and keeps it in step with the server by
 * polling. onCreate reads the id and shows a blocking progress dialog. startRefresh posts the
 * refreshDevice runnable, which asks the shared DeviceManager for the device list until the device
 * and its fragments exist. onUpdateDeviceList, the DeviceManagerInterface callback, then builds
 * the header, buttons, tab labels and pager fragments by device type and product code. After that
 * each run fetches the device through updateSocket, updateLight or updateSensor, ending in
 * updateViewsData, and posts itself again 7 seconds later. The device sits in a static field that
 * the static MyAdapter also reads.
 */
package hk.com.quavonex.netzhome.Activity;

import UI.Layout_Tools.UIListeners;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.theartofdev.edmodo.cropper.CropImage;
import com.viewpagerindicator.UnderlinePageIndicator;

import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.Fragment.DeviceHistory;
import hk.com.quavonex.netzhome.Fragment.DeviceScheduler;
import hk.com.quavonex.netzhome.Fragment.DeviceSubScreenFragment;
import hk.com.quavonex.netzhome.Fragment.LightColorSetting;
import hk.com.quavonex.netzhome.Fragment.SetExTempFragment;
import hk.com.quavonex.netzhome.Fragment.SetTempFragment;
import hk.com.quavonex.netzhome.Model.Common;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.Model.NexusDevice;
import hk.com.quavonex.netzhome.Model.NexusWLDevice;
import hk.com.quavonex.netzhome.Model.NexusWPDevice;
import hk.com.quavonex.netzhome.Untils.JsonCallback;
import hk.com.quavonex.netzhome.Untils.LoadingDialog;
import hk.com.quavonex.netzhome.common.API_Resources;
import hk.com.quavonex.netzhome.common.AppContext;
import hk.com.quavonex.netzhome.common.ImageUtils;
import hk.com.quavonex.netzhome.common.StringUtils;
import hk.com.quavonex.netzhome.utils.RenameDialog;
import hk.com.quavonex.netzhome.utils.SPUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDetailActivity extends LocalizationActivity implements View.OnClickListener, DeviceManager.DeviceManagerInterface {
    UnderlinePageIndicator underlinePageIndicator;
    ViewPager mPager;
    AQuery aq;
    Bundle savedInstanceState;
    DeviceScheduler deviceScheduler;
    DisplayMetrics displayMetrics;
    /**
     * Scaled density from findViews. Every use casts it to int before multiplying, so a density of
     * 2.75 counts as 2.
     */
    float density;
    int marginLeft;
    int height;
    /**
     * Window width in pixels, read in onCreate; init sizes and places the right-hand button column
     * from it.
     */
    int screenWidth;
    /**
     * First plug of a socket or light, cached by setSocketPowerImage and setLightPowerImage. The
     * power click listeners declare their own local plug instead of using these fields.
     */
    NexusWPDevice.WPPlug plug = null;
    NexusWLDevice.WPPlug wlplug = null;
    int photoLayoutHeight;
    TextView cursorText0;
    TextView cursorText1;
    TextView cursorText2;
    TextView cursorText3;
    /**
     * Blocking dialog created in onCreate. onUpdateDeviceList dismisses it, and so does any
     * successful per-type refresh.
     */
    ProgressDialog progressDialog;
    /**
     * Set after a successful photo upload. The next updateViewsData then skips reloading realPath
     * once, which keeps the newly cropped bitmap on screen, and clears the flag again.
     */
    boolean dontUpdatePhoto;
    /**
     * Image picked while read-storage permission is being requested; onRequestPermissionsResult
     * uses it to start cropping once access is granted.
     */
    Uri mCropImageUri;
    /**
     * Photo URL last seen: taken from the upload reply's picUrl, or from device.realPath whenever
     * updateViewsData redraws the photo.
     */
    String currentPicUrl = "";

    /**
     * Static, so the nested static MyAdapter can read device.id. onCreate clears it and
     * onUpdateDeviceList fills it from the DeviceManager.
     */
    private static NexusDevice device;
    /**
     * Becomes true once initFragments has run with a non-null device. From then on refreshDevice
     * fetches the single device instead of asking for the whole list again.
     */
    boolean fragmentAdded;
    String deviceId;

    /**
     * While true, refreshDevice skips the per-type server fetch, so a refresh cannot overwrite
     * values the user is changing.
     */
    public boolean isEditing;
    MyAdapter adapter;
    Context mContext;
    /**
     * Static handle to the most recently created instance, assigned in onCreate.
     */
    public static DeviceDetailActivity DeviceDetail;


    /**
     * Stops polling and deactivates every fragment. Polling restarts only when editing ends; it
     * stays off while editing.
     */
    public void setEdit(boolean edit) {
        Log.v("DeviceDetail", "" + edit);
        isEditing = edit;
        stopRefresh();
        if (!edit) {
            startRefresh();
        }
    }

    /**
     * Built once in findViews. Most later methods read views through it without null checks, so
     * findViews must run before them.
     */
    private ViewsHolder holder;

    /**
     * Holds the header, alarm and right-column views so each is looked up once in findViews and
     * then reused.
     */
    private class ViewsHolder{
        private ImageButton backButton;
        private ImageButton topButton;
        private ImageButton botButton;
        private ImageButton offAlarmButton;
        private ImageView signalStrength;
        private ImageView type_image;
        private ImageView change_photo;
        private ImageView imageView;
        private LinearLayout detail_name_layout;
        private TextView detail_name;
        private TextView detail_id;
        private ImageView alarm_image;
        private ImageView alarm_status;
        private LinearLayout barLayout;
        private LinearLayout localalarmLayout;
        private LinearLayout buttonLayout;
        private RelativeLayout relativeLayout;
        private View top_layout;



    }

    /**
     * Looks up all views and derives sizes from the display metrics. It also wires the back button
     * and attaches an empty MyAdapter to the pager; initFragments fills that adapter later.
     */
    private void findViews(){
        holder = new ViewsHolder();
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        density = displayMetrics.scaledDensity;

        height = displayMetrics.heightPixels;
        // The int cast applies to density before the multiplication: a scaled density of 2.75
        // gives 2 * 75 = 150 pixels.
        photoLayoutHeight = (int) density * 75;

        marginLeft = (int) density * 20;

        holder.relativeLayout = (RelativeLayout)findViewById(R.id.Device_detail_RelativeLayout);
        holder.barLayout = (LinearLayout) findViewById(R.id.detail_activity_bar);
        holder.localalarmLayout = (LinearLayout) findViewById(R.id.device_detail_localAlarm_layout);
        holder.top_layout = findViewById(R.id.top_layout);
        holder.buttonLayout = (LinearLayout) findViewById(R.id.device_detail_rightButton_layout);
        holder.type_image = (ImageView) findViewById(R.id.device_type_image);
        holder.imageView = (ImageView) findViewById(R.id.device_photo);
        holder.detail_name = (TextView) findViewById(R.id.detail_name);
        holder.detail_id = (TextView) findViewById(R.id.detail_id);
        holder.detail_name_layout = (LinearLayout) findViewById(R.id.detail_name_layout);
        holder.signalStrength = (ImageView) findViewById(R.id.device_detail_signal_strength);
        holder.change_photo = (ImageView) findViewById(R.id.device_detail_change_photo);
        holder.backButton = (ImageButton) findViewById(R.id.Device_detail_backBtn);
        holder.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When opened from a notification there may be no screen beneath this one, so back
                // opens the menu on its device page instead of only finishing.
                if (getIntent().getBooleanExtra("isNotification", false)) {
                    openMenuActivity();
                } else {
                    finish();
                }
            }
        });

        holder.topButton = (ImageButton) findViewById(R.id.button_top);
        holder.botButton = (ImageButton) findViewById(R.id.button_bottom);
        holder.offAlarmButton = (ImageButton) findViewById(R.id.button_offAlarm);

        holder.alarm_image = (ImageView) findViewById(R.id.alarm_image);
        holder.alarm_status = (ImageView) findViewById(R.id.alarm_status);

        cursorText0 = (TextView) findViewById(R.id.cursor_text0);
        cursorText1 = (TextView) findViewById(R.id.cursor_text1);
        cursorText2 = (TextView) findViewById(R.id.cursor_text2);
        cursorText3 = (TextView) findViewById(R.id.cursor_text3);

        mPager = (ViewPager)findViewById(R.id.device_detail_pager);
        underlinePageIndicator = (UnderlinePageIndicator) findViewById(R.id.cursor);
        if (underlinePageIndicator != null) {
            underlinePageIndicator.setSelectedColor(getResources().getColor(R.color.accent));
        }
        adapter = new MyAdapter(getSupportFragmentManager());
        if (mPager != null) {
            mPager.setAdapter(adapter);
            underlinePageIndicator.setViewPager(mPager);
            // This listener only recolours the tab labels. Fragment activation is handled by the
            // second listener that initFragments adds.
            mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    setActiveTab(position);
                }
            });
        }
    }

    /**
     * Opens the menu on its device page. CLEAR_TOP with NEW_TASK reuses any menu already in the
     * stack. The deviceType extra maps each type to a label and falls back to "Socket"; with no
     * device the extra is left out.
     */
    private void openMenuActivity() {
        Intent intent = new Intent(this, MenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("page", "device");
        if (device != null) {
            switch (device.deviceType) {
                case DeviceSocket:
                    intent.putExtra("deviceType", "Socket");
                    break;
                case DeviceLight:
                    intent.putExtra("deviceType", "Light");
                    break;
                case DeviceSensor:
                    intent.putExtra("deviceType", "Sensor");
                    break;
                default:
                    intent.putExtra("deviceType", "Socket");
                    break;
            }
        }

        startActivity(intent);
    }

    @Override
    public void onUpdateDeviceList() {
        Log.v("onUpdateDeviceList", "onupdate");
        try {
            device = DeviceManager.getSharedManager().getDeviceByID(deviceId);
            Log.v("device", deviceId);
            // finish() only schedules the close. With a null device the steps below still run, and
            // the first null dereference lands in the catch.
            if (device==null){
                finish();
            }

            holder.top_layout.setVisibility(View.VISIBLE);
            holder.localalarmLayout.setVisibility(View.VISIBLE);

            init();
            InitImageView(holder);
            initTextView();
            initFragments();

            updateViewsData(holder);
            // Posts refreshDevice at once. Since device and fragmentAdded are now set, that run
            // fetches the device itself rather than the list.
            startRefresh();

            if (holder.barLayout != null ) {
                holder.barLayout.setBackgroundColor(getResources().getColor(R.color.lighterGrey));
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);
        mContext = this;
        // The user id and session are copied into the shared Common fields from stored preferences
        // before any request is made from this screen.
        Common.UserID = SPUtils.getString(getApplication(), "USERID");
        Common.PW_Session = SPUtils.getString(getApplication(), "PW_SESSION");
        //get screen dimensions
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;

        aq = new AQuery(this);
        DeviceDetail = this;

        device = null;

        // getExtras() is dereferenced directly, so this screen must be started with extras that
        // carry DEVICEID.
        deviceId = getIntent().getExtras().getString("DEVICEID");
        this.savedInstanceState = savedInstanceState;


        // A recreated activity is not rebuilt. AppID "102" sends the user to LoginActivity2 and
        // any other value to LoginActivity, both clearing the task, and this screen finishes.
        if (savedInstanceState != null) {
            Intent intent;
            switch (Common.AppID) {
                case "102":
                    intent = new Intent(this, LoginActivity2.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                default:
                    intent = new Intent(this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // finish() does not return from onCreate, so even with a missing id the lines below
            // still run.
            if (deviceId == null || deviceId.isEmpty()) {
                finish();
            }

            // Socket, Light and Sensor are accepted as they are. SolrinorCamera closes the screen,
            // and any other kind falls through the switch unchanged.
            String deviceKind = DeviceManager.checkDeviceType(deviceId);
            //check invalide device
            switch (deviceKind){
                case "Socket":
                    break;
                case "Light":
                    break;
                case "Sensor":
                    break;
                case "SolrinorCamera":
                    finish();
                    break;
            }
            findViews();
            // Creates the shared DeviceManager with the application context if none exists yet, so
            // refreshDevice can call it later.
            if (DeviceManager.getSharedManager() == null) {
                DeviceManager.getSharedManager(getApplication());
            }
            createProgressDialog();
        }
    }

    /**
     * Empty override: nothing is saved through the persistable variant, and onCreate treats any
     * saved state as a reason to go to login.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {

    }

    /**
     * Empty override that restores nothing; onCreate has already redirected any recreated
     * instance.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE ) {
                if (mContext == null) {
                    return;
                }
                Uri imageUri = CropImage.getPickImageResultUri(mContext, data);

                // Request code 201 links this permission request to the check in
                // onRequestPermissionsResult; the two values must stay equal.
                if (CropImage.isReadExternalStoragePermissionsRequired(mContext, imageUri)) {
                    // request permissions and handle the result in onRequestPermissionsResult()
                    mCropImageUri = imageUri;
                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
                    Log.v("crop", "requestPer");
                } else {
                    // no permissions required or already granted, start crop image activity
                    startCropImageActivity(imageUri);
                    Log.v("crop", "start");

                }
            }
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // getActivityResult reads the crop output from the returned intent, and the local
                // file path of its Uri is handed to uploadNewPhoto.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                Uri resultUri = result.getUri();
                File file = new File(resultUri.getPath());
                uploadNewPhoto(resultUri.getPath(), file);
                Log.v("crop", "upload");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 201) {
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(mCropImageUri);
                Log.v("crop", "start");
            } else {
                if (mContext == null) {

                }
            }
        }
    }

    /**
     * Requests a 960x720 crop at 4:3. That is the same size uploadNewPhoto loads as a thumbnail.
     * The result returns through onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void startCropImageActivity(Uri imageUri) {
        if (mContext != null) {
            CropImage.activity(imageUri)
                    .setRequestedSize(960, 720)
                    .setAspectRatio(4, 3)
                    .start((Activity)mContext);
        }
    }


    /**
     * Defers size and content setup to the first global layout pass, then wires the click
     * listeners by device type. It needs device to be set, so onUpdateDeviceList calls it after
     * the lookup.
     */
    private void init() {
        ViewTreeObserver viewTreeObserver = holder.relativeLayout.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // set right button width and margin
                if (holder.buttonLayout != null) {
                    // Sizes come from the screen width: a 1080-pixel screen gives a 151-pixel
                    // column (1080 * 0.14 = 151.2) and a 32-pixel right margin (1080 * 0.03 =
                    // 32.4).
                    holder.buttonLayout.getLayoutParams().width = (int) (screenWidth * 0.14f);
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) holder.buttonLayout.getLayoutParams();
                    marginLayoutParams.rightMargin = (int) (screenWidth * 0.03f);
                    holder.buttonLayout.setLayoutParams(marginLayoutParams);
                }

                // A device with a realPath gets its photo loaded as a bitmap into the image view;
                // without one, setDefaultPhotos picks a placeholder by product code.
                if (device != null && device.realPath != null) {
                    if (holder.imageView != null) {
                        Glide.with(mContext)
                                .load(device.realPath)
                                .asBitmap()
                                .into(new SimpleTarget<Bitmap>() {

                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        holder.imageView.setImageBitmap(resource);
                                    }
                                });
                    }
                } else {
                    setDefaultPhotos(holder.imageView);
                }

                if (device != null) {
                    if (device.deviceType == NexusDevice.DeviceType.DeviceSensor) {
                        if (holder.type_image != null) {
                            setImage(holder.type_image);
                        }
                    }
                }

                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;

                if (device != null) {
                    if (holder.detail_name != null) {
                        holder.detail_name.setText(device.title);
                    }
                }

                if (holder.detail_id != null) {
                    if (device != null) {
                        // Shows id and version together; an id ABC with version 6E reads "ABC
                        // Version.6E".
                        String id = device.id + " Version." + device.version;
                        holder.detail_id.setText(id);
                    }
                }

                if (holder.detail_name_layout != null) {
                    holder.detail_name_layout.setOnClickListener(changeName);
                }


                // The listener removes itself so this setup runs only on the first layout pass.
                // The older removeGlobalOnLayoutListener name covers APIs below Jelly Bean, and
                // both branches then redraw.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.relativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateViewsData(holder);
                } else {
                    holder.relativeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    updateViewsData(holder);
                }
            }
        });

        if (holder.change_photo != null) {
            holder.change_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the image chooser; its result comes back through onActivityResult
                    // with PICK_IMAGE_CHOOSER_REQUEST_CODE.
                    CropImage.startPickImageActivity(DeviceDetailActivity.this);
                }
            });
        }

        if (device != null) {
            // Sockets toggle power from the type icon and get a chart and buzzer-off button.
            // Lights toggle power and hide both. Sensors use the top button to cycle sensitivity.
            // Other types get no listeners.
            switch (device.deviceType) {
                case DeviceSocket:
                    holder.type_image.setOnClickListener(powerBtnClicked);
                    // The chart button is hidden for AppID "112" with device version "68", and
                    // below for product "91". updateViewsData repeats both rules, so each redraw
                    // keeps them.
                    if (Common.AppID.equals("112") && device.version.equals("68")) {
                        holder.botButton.setVisibility(View.GONE);
                    } else {
                        holder.botButton.setVisibility(View.VISIBLE);
                        holder.botButton.setImageDrawable(getResources().getDrawable(R.drawable.socket_chart));
                        holder.botButton.setOnClickListener(displayPlot);
                    }
                    holder.offAlarmButton.setVisibility(View.VISIBLE);
                    holder.offAlarmButton.setOnClickListener(offalarm);
                    holder.offAlarmButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.wp_buzzer_off));

                    if (device.productCode.equals("91")) {
                        holder.botButton.setVisibility(View.GONE);
                    }
                    setSocketPowerImage();
                    break;

                case DeviceLight:
                    holder.type_image.setOnClickListener(WLpowerBtnClicked);
                    holder.botButton.setVisibility(View.GONE);

                    holder.offAlarmButton.setVisibility(View.GONE);
                    holder.offAlarmButton.setOnClickListener(offalarm);
                    holder.offAlarmButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.wp_buzzer_off));
                    setLightPowerImage();
                    break;

                case DeviceSensor:
                    holder.topButton.setOnClickListener(assistFunctionButtonClicked);
                    holder.topButton.setVisibility(View.VISIBLE);
                    holder.botButton.setVisibility(View.GONE);

                    holder.offAlarmButton.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
        }

        // Passes the back, photo, alarm and right-column buttons to UIListeners with a transparent
        // grey colour resource.
        UIListeners.setBtnOnTouch(mContext, R.color.transparent_gray,
                holder.backButton, holder.change_photo, holder.alarm_image, holder.offAlarmButton,
                holder.topButton, holder.botButton);
    }

    /**
     * Shows the local-alarm icon and its status mark. Sensors use a separate icon resource from
     * the other types. Tapping either view toggles the local alarm through setLocalAlarm.
     */
    private void InitImageView(ViewsHolder holder) {
        holder.alarm_image.setVisibility(View.VISIBLE);
        holder.alarm_status.setVisibility(View.VISIBLE);

        if (device != null) {
            switch (device.deviceType) {
                case DeviceSocket:
                    holder.alarm_image.setImageResource(R.drawable.local_alert_off);
                    break;
                case DeviceLight:
                    holder.alarm_image.setImageResource(R.drawable.local_alert_off);
                    break;
                case DeviceSensor:
                    holder.alarm_image.setImageResource(R.drawable.set_local_alert_off);
                    break;
                default:
                    holder.alarm_image.setImageResource(R.drawable.local_alert_off);
                    break;
            }
        }

        holder.alarm_image.setOnClickListener(setLocalAlarm);
        holder.alarm_status.setOnClickListener(setLocalAlarm);
    }

    /**
     * Sets tab labels by type and product code. Their order must match the fragment order in
     * initFragments, because tapping label n selects page n. Hidden labels are always the trailing
     * ones, so the visible ones keep their page indexes.
     */
    private void initTextView() {
        cursorText0.setOnClickListener(this);
        cursorText1.setOnClickListener(this);
        cursorText2.setOnClickListener(this);
        cursorText3.setOnClickListener(this);

        if (device != null) {
            switch (device.deviceType) {
                case DeviceSocket:
                    cursorText0.setText(R.string.Timer);
                    cursorText0.setVisibility(View.VISIBLE);
                    cursorText1.setVisibility(View.GONE);
                    cursorText2.setVisibility(View.GONE);
                    cursorText3.setVisibility(View.GONE);
                    break;
                case DeviceLight:
                    cursorText0.setText(R.string.Setting);
                    cursorText0.setVisibility(View.VISIBLE);
                    cursorText1.setText(R.string.Timer);
                    cursorText1.setVisibility(View.VISIBLE);
                    cursorText2.setVisibility(View.GONE);
                    cursorText3.setVisibility(View.GONE);
                    break;
                case DeviceSensor:
                    // "08" and "14" get three tabs, "18" gets four with an extra
                    // external-temperature tab, and any other sensor gets History and off time.
                    // These match the fragment lists in initFragments.
                    switch (device.productCode) {
                        case "08":
                        case "14":
                            cursorText0.setVisibility(View.VISIBLE);
                            cursorText0.setText(R.string.internal_temp);
                            cursorText1.setText(R.string.History);
                            cursorText1.setVisibility(View.VISIBLE);
                            cursorText2.setText(R.string.off_time);
                            cursorText2.setVisibility(View.VISIBLE);
                            cursorText3.setVisibility(View.GONE);
                            break;
                        case "18":
                            cursorText0.setVisibility(View.VISIBLE);
                            cursorText0.setText(R.string.internal_temp);
                            cursorText1.setVisibility(View.VISIBLE);
                            cursorText1.setText(R.string.external_temp);
                            cursorText2.setVisibility(View.VISIBLE);
                            cursorText2.setText(R.string.History);
                            cursorText3.setVisibility(View.VISIBLE);
                            cursorText3.setText(R.string.off_time);
                            break;
                        default:
                            cursorText0.setText(R.string.History);
                            cursorText0.setVisibility(View.VISIBLE);
                            cursorText1.setText(R.string.off_time);
                            cursorText1.setVisibility(View.VISIBLE);
                            cursorText2.setVisibility(View.GONE);
                            cursorText3.setVisibility(View.GONE);
                            break;
                    }
                // The sensor case has no break, so it falls into this empty default before
                // setActiveTab runs.
                default:
                    break;
            }
            setActiveTab(0);
        }
    }

    /**
     * Adds the sub-screen fragments for the device type to the adapter. Each type is checked with
     * getFragmentByType first, so a repeated call does not add duplicates. It then activates the
     * current fragment and, on the pager's next loop, adds the listener that switches active
     * fragments.
     */
    private void initFragments() {

        if (device != null) {
            switch (device.deviceType) {
                case DeviceSocket:
                    if (adapter.getFragmentByType(DeviceSubScreenFragment.SubScreenType.SubScreenScheduler) == null) {
                        deviceScheduler = new DeviceScheduler();
                        if (adapter != null) {
                            adapter.addFragment(deviceScheduler);
                        }
                    }
                    // A socket has just one page, the scheduler, so the underline indicator is
                    // hidden.
                    if (underlinePageIndicator != null) {
                        underlinePageIndicator.setVisibility(View.GONE);
                    }
                    break;
                case DeviceLight:
                    if (adapter != null) {
                        if (adapter.getFragmentByType(DeviceSubScreenFragment.SubScreenType.SubScreenLightColor) == null) {
                            adapter.addFragment(new LightColorSetting());
                        }

                        if (adapter.getFragmentByType(DeviceSubScreenFragment.SubScreenType.SubScreenScheduler) == null) {
                            deviceScheduler = new DeviceScheduler();
                            if (adapter != null) {
                                adapter.addFragment(deviceScheduler);
                            }
                        }
                    }
                    break;
                case DeviceSensor:
                    if (adapter != null) {
                        if (adapter.getFragmentByType(DeviceSubScreenFragment.SubScreenType.SubScreenTemperature) == null) {
                            // Temperature pages exist only for "08", "14" and "18"; "18" also adds
                            // the external page. That gives History and scheduler page positions 1
                            // and 2, or 2 and 3 for "18".
                            switch (device.productCode) {
                                case "08":
                                    adapter.addFragment(new SetTempFragment());
                                    break;
                                case "14":
                                    adapter.addFragment(new SetTempFragment());
                                    break;
                                case "18":
                                    adapter.addFragment(new SetTempFragment());
                                    adapter.addFragment(new SetExTempFragment());
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (adapter.getFragmentByType(DeviceSubScreenFragment.SubScreenType.SubScreenHistory) == null) {
                            adapter.addFragment(new DeviceHistory());
                        }

                        if (adapter.getFragmentByType(DeviceSubScreenFragment.SubScreenType.SubScreenScheduler) == null) {
                            deviceScheduler = new DeviceScheduler();
                            adapter.addFragment(deviceScheduler);
                        }
                    }
                    break;
            }
            // Set only when device is non-null. Once set, refreshDevice stops re-fetching the
            // device list.
            fragmentAdded = true;
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // Both counts come from the same list; the check keeps getCurrentFragment from
            // indexing an empty list.
            if (adapter.fragments.size() > 0 && adapter.getCount() > 0) {
                adapter.getCurrentFragment().becomeActive();
                if (mPager != null) {
                    // The listener is added from a post to the pager's queue. It is added after
                    // this method returns rather than immediately.
                    mPager.post(new Runnable() {
                        @Override
                        public void run() {
                            mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                }

                                @Override
                                public void onPageSelected(int position) {
                                    for (DeviceSubScreenFragment deviceSubScreenFragment : adapter.fragments) {
                                        deviceSubScreenFragment.becomeInactive();
                                    }
                                    adapter.getItem(position).becomeActive();
                                    adapter.setCurrentIndex(position);
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {

                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Sets a placeholder photo only when the device's picUrl contains "default.jpg". Product codes
     * choose the drawable, and unknown codes use the wt04 photo. Glide receives it as a
     * placeholder at 640x480, center-cropped. An OutOfMemoryError is printed and the view is left
     * unchanged.
     */
    public void setDefaultPhotos(final ImageView imageView) {
        try {
            if (device != null) {
                if (device.picUrl.contains("default.jpg")) {
                    int id = 0;
                    switch (device.productCode) {
                        case "04":
                            id = R.drawable.photo_default_wt04;
                            break;
                        case "05":
                            id = R.drawable.photo_default_wt05;
                            break;
                        case "06":
                            id = R.drawable.photo_default_wt06;
                            break;
                        case "07":
                            id = R.drawable.photo_default_wt07;
                            break;
                        case "08":
                            id = R.drawable.photo_default_wt08;
                            break;
                        case "09":
                            id = R.drawable.photo_default_wt09;
                            break;
                        case "12":
                            id = R.drawable.photo_default_wt12;
                            break;
                        case "13":
                            id = R.drawable.photo_default_wt13;
                            break;
                        case "14":
                            id = R.drawable.photo_default_wt14;
                            break;
                        case "15":
                            id = R.drawable.photo_default_wt15;
                            break;
                        case "18":
                            id = R.drawable.photo_default_wt18;
                            break;
                        case "20":
                        case "21":
                        case "22":
                        case "24":
                            id = R.drawable.photo_default_wl01;
                            break;
                        case "23":
                            id = R.drawable.photo_default_wl07;
                            break;
                        case "11":
                        case "91":
                        case "92":
                        case "93":
                        case "94":
                            id = R.drawable.photo_default_wp01;
                            break;
                        default:
                            id = R.drawable.photo_default_wt04;
                            break;
                    }
                    if (imageView != null) {
                        Glide.with(mContext).load("")
                                .override(640, 480)
                                .centerCrop()
                                .placeholder(id)
                                .into(imageView);
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the device-type icon by product code, for example "19" shares the wt09 icon and "05"
     * and "07" share one. Unknown codes use wt04. The icon goes to Glide as a 200x200
     * center-cropped placeholder; with no device nothing happens.
     */
    public void setImage(ImageView image) {
        int id = 0;
        if (device != null) {
            // pick the device type image by product code
            switch (device.productCode) {
                case "04":
                    id = R.drawable.wt04;
                    break;
                case "05":
                    id = R.drawable.wt05_07;
                    break;
                case "06":
                    id = R.drawable.wt06;
                    break;
                case "07":
                    id = R.drawable.wt05_07;
                    break;
                case "08":
                    id = R.drawable.wt08;
                    break;
                case "09":
                    id = R.drawable.wt09;
                    break;
                case "10":
                    id = R.drawable.wt10;
                    break;
                case "12":
                    id = R.drawable.wt12;
                    break;
                case "13":
                    id = R.drawable.wt13;
                    break;
                case "14":
                    id = R.drawable.wt14;
                    break;
                case "15":
                    id = R.drawable.wt15;
                    break;
                case "17":
                    id = R.drawable.wt17;
                    break;
                case "18":
                    id = R.drawable.wt18;
                    break;
                case "19":
                    id = R.drawable.wt09;
                    break;
                case "20":
                case "21":
                case "22":
                case "24":
                    id = R.drawable.wl01;
                    break;
                case "23":
                    id = R.drawable.wl07;
                    break;
                case "11":
                    id = R.drawable.wp01;
                    break;
                case "91":
                    id = R.drawable.wp01;
                    break;
                case "92":
                    id = R.drawable.wp02;
                    break;
                case "93":
                    id = R.drawable.wp03;
                    break;
                case "94":
                    id = R.drawable.wp04;
                    break;
                default:
                    id = R.drawable.wt04;
                    break;
            }
            if (image != null) {
                Glide.with(mContext).load("")
                        .override(200, 200)
                        .centerCrop()
                        .placeholder(id)
                        .into(image);
            }
        }
    }



    /**
     * Draws the local-alarm state. When on, the status view shows a tick and the alarm icon is
     * tinted with the accent colour. When off, it shows a cross and the tint is removed.
     */
    public void setAlarmImage() {
        if (device != null) {
            Drawable d;
            if (device.localAlarm) {
                d = ContextCompat.getDrawable(mContext, R.drawable.tick);
                holder.alarm_image.setColorFilter(ContextCompat.getColor(mContext, R.color.accent));
            } else {
                d = ContextCompat.getDrawable(mContext, R.drawable.cross);
                holder.alarm_image.setColorFilter(null);
            }
            holder.alarm_status.setImageDrawable(d);
        }
    }

    /**
     * Redraws all header views from the current device fields. It is called after every refresh,
     * alarm toggle, sensitivity change and first layout. The whole body is inside a try with an
     * empty catch, so any exception stops the remaining steps without notice.
     */
    private void updateViewsData(final ViewsHolder holder) {
        if (device != null) {
            try {

                if (device.title != null) {
                    holder.detail_name.setText(device.title);
                }

                // The signal icon shows only when a strength value exists and the device is not
                // lost; otherwise the icon is hidden.
                if (device.signalStrength != null && !device.isLost) {
                    holder.signalStrength.setVisibility(View.VISIBLE);
                    // Reads the low byte of a hex string, flips its bits and negates, giving a
                    // value from -255 to 0. For "B0": 176 ^ 255 = 79, so strength is -79 and the
                    // signal_strength_2 image is used. For "FF" the result is 0, which clears the
                    // image.
                    int strength = 0 - ((0xff & (Integer.parseInt(device.signalStrength, 16))) ^ 0xff);
                    Log.v("strength", "" + strength);
                    // Bands: -90 or lower gives level 0, up to -80 gives 1, up to -70 gives 2, up
                    // to -67 gives 3, and anything above -67 gives 4.
                    if (strength >= 0) {
                        holder.signalStrength.setImageResource(0);
                    } else if (strength <= -90) {
                        holder.signalStrength.setImageResource(R.drawable.signal_strength_0);
                    } else if (strength > -90 && strength <= -80) {
                        holder.signalStrength.setImageResource(R.drawable.signal_strength_1);
                    } else if (strength > -80 && strength <= -70) {
                        holder.signalStrength.setImageResource(R.drawable.signal_strength_2);
                    } else if (strength > -70 && strength <= -67) {
                        holder.signalStrength.setImageResource(R.drawable.signal_strength_3);
                    } else if (strength > -67) {
                        holder.signalStrength.setImageResource(R.drawable.signal_strength_4);
                    }
                } else {
                    holder.signalStrength.setVisibility(View.GONE);
                }

                switch (device.deviceType) {
                    case DeviceSocket:

                        setAlarmImage();

                        holder.topButton.setVisibility(View.GONE);

                        holder.offAlarmButton.setVisibility(View.VISIBLE);
                        holder.botButton.setVisibility(View.VISIBLE);
                        holder.offAlarmButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.wp_buzzer_off));

                        holder.alarm_image.setImageResource(R.drawable.local_alert_off);

                        if (device.productCode.equals("91")) {
                            holder.botButton.setVisibility(View.GONE);
                        }

                        if (Common.AppID.equals("112") && device.version.equals("68")) {
                            holder.botButton.setVisibility(View.GONE);
                        }

                        setSocketPowerImage();

                        break;
                    case DeviceLight:
                        setAlarmImage();

                        holder.topButton.setVisibility(View.GONE);
                        holder.offAlarmButton.setVisibility(View.GONE);
                        holder.botButton.setVisibility(View.GONE);
                        holder.offAlarmButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.wp_buzzer_off));

                        holder.alarm_image.setImageResource(R.drawable.local_alert_off);

                        setLightPowerImage();
                        break;
                    case DeviceSensor:

                        setAlarmImage();

                        // The sensitivity button appears only when more than one level can be
                        // chosen. Products "06" and "07" then replace its image with a status
                        // image and always show it.
                        if (device.numberOfLevelSelect > 1) {
                            holder.topButton.setImageResource(device.getSensitivityImage());
                            holder.topButton.setVisibility(View.VISIBLE);
                        } else {
                            holder.topButton.setVisibility(View.GONE);
                        }

                        if (device.productCode.equalsIgnoreCase("06") || device.productCode.equalsIgnoreCase("07")) {
                            holder.topButton.setImageResource(device.getDetailStatusImage());
                            holder.topButton.setVisibility(View.VISIBLE);
                        }
                        break;
                }

                // When dontUpdatePhoto is set, the reload is skipped once so the uploaded bitmap
                // stays on screen; the flag is then cleared.
                if (device.realPath != null) {
                    if (holder.imageView != null) {
                        if (!dontUpdatePhoto) {
                            Glide.with(mContext).load(device.realPath)
                                    .asBitmap()

                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                                            holder.imageView.setImageBitmap(resource);
                                        }
                                    });
                        }
                        dontUpdatePhoto = false;
                        currentPicUrl = device.realPath;
                    }
                } else {

                    setDefaultPhotos(holder.imageView);

                }
                // The photo is tinted and the top button made clickable on every redraw, whichever
                // photo path was taken.
                holder.imageView.setColorFilter(ContextCompat.getColor(mContext, R.color.device_image_filter_color));
                holder.topButton.setClickable(true);

            } catch (Exception e1) {

            }
        }
    }

    /**
     * Cycles the sensor to the next sensitivity level and sends it as two hex digits. On a 200
     * reply it stores the level the server returned and redraws; any other reply or parse error
     * shows a failure toast.
     */
    private void setSensitivity() {
        if (device != null) {
            String USERID = SPUtils.getString(mContext, "USERID");

            int val;
            // PIR sensors with a version of hex 6E or above cycle through four levels, 0 to 3.
            // Others wrap at numberOfLevelSelect. From level 3 on a PIR with version "70" (112 ≥
            // 110), 3 + 1 = 4 reaches the limit and val becomes 0.
            if (device.sensorType.equals(NexusDevice.SensorType.SensorPIR) && Integer.parseInt(device.version, 16) >= Integer.parseInt("6E", 16)) {
                if (device.sensitivityLevel + 1 >= 4) {
                    val = 0;
                } else {
                    val = device.sensitivityLevel + 1;
                }
            } else {
                if (device.sensitivityLevel + 1 >= device.numberOfLevelSelect) {
                    val = 0;
                } else {
                    val = device.sensitivityLevel + 1;
                }
            }
            // Sends two upper-case hex digits, so level 2 is sent as "02" and level 10 as "0A".
            String value = String.format("%02X", val);

            API_Resources.setDeviceSensitivity(aq, USERID, device.id, "S", value, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    Log.d("setDeviceSensitivity", String.valueOf(object));
                    try {
                        String resCode = object.getString("resCode");
                        switch (resCode) {
                            case "200":
                                // The level is taken from the reply's resData "S" value rather
                                // than from the value that was sent.
                                device.sensitivityLevel = object.getJSONObject("resData").getInt("S");
                                updateViewsData(holder);
                                break;
                            default:
                                Toast.makeText(mContext, R.string.setFail, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        Toast.makeText(mContext, R.string.setFail, Toast.LENGTH_SHORT).show();

                    } catch (Exception e) {
                        Toast.makeText(mContext, R.string.setFail, Toast.LENGTH_SHORT).show();

                    }
                }
            }.progress(LoadingDialog.Create(mContext)));
        }
    }

    /**
     * Runs the upload off the main thread. The cropped file is first decoded as a 960x720
     * thumbnail; without a path, an existing file and a decoded bitmap nothing is sent. The result
     * is returned as null in every case.
     */
    private void uploadNewPhoto(final String imagePath, final File imageFile) {	//当更改了头像后将新头像上传到服务器上
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String[] params) {
                Bitmap image = null;
                if (!StringUtils.isEmpty(imagePath) && imageFile.exists()) {
                    image = ImageUtils.loadImgThumbnail(imagePath, 960, 720);
                } else {
                    Log.e("crop", "Image File not exist!!!");
                }
                if (image != null) {
                    final Bitmap bitmap = image;


                    try {
                        AppContext appContext = (AppContext) getApplicationContext();
                        // The file itself is uploaded; the decoded bitmap is used only for the
                        // local copy and the on-screen image. A non-JSON reply throws and ends in
                        // the failure toast.
                        String res = appContext.updatePortrait(imageFile, device.id, Common.UserID);
                        JSONObject jsonObject = new JSONObject(res);
                        if (API_Resources.checkSuccess(jsonObject)) {
                            device.pic = image;
                            // currentPicUrl and dontUpdatePhoto are written on the background
                            // thread. The flag makes the next redraw keep the local bitmap instead
                            // of reloading realPath.
                            if (!jsonObject.getJSONObject("resData").isNull("picUrl")) {
                                currentPicUrl = jsonObject.getJSONObject("resData").getString("picUrl");
                                dontUpdatePhoto = true;
                            }
                            // View changes must happen on the main thread, so the new bitmap is
                            // posted there with runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.imageView.setImageBitmap(bitmap);
                                }
                            });
                        }
                        Log.i("crop", "return: " + res);
                    } catch (Exception e) {
                        // Any failure, including a bad reply, shows the upload-failed toast on the
                        // main thread and then prints the stack trace.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, R.string.uploadFail, Toast.LENGTH_SHORT).show();
                            }
                        });
                        e.printStackTrace();
                    }

                } else {
                    Log.e("crop", "load image error");
                }
                return null;
            }
        }.execute();
    }


    ///////////////////
    // update Socket update view
    /////////////////
    private void updateSocket() {
        // Fetches the socket and applies resData to it, which requires device to be an
        // NexusWPDevice. It then redraws, refreshes the scheduler page and dismisses the dialog. A
        // 403 reply closes the screen; other codes are ignored. A null reply throws in getString
        // and is only printed.
        String USERID = SPUtils.getString(getApplicationContext(), "USERID");
        API_Resources.viewDevice(aq, USERID, deviceId, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
                try {
                    String resCode = object.getString("resCode");
                    switch (resCode) {
                        case "200":
                            JSONObject resData = object.getJSONObject("resData");
                            // An update failure is printed and skipped, so the views are still
                            // redrawn from whatever fields were set.
                            try {
                                ((NexusWPDevice) device).update(resData);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            updateViewsData(holder);

                            if (deviceScheduler != null) {
                                deviceScheduler.updateView();
                            }
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            break;
                        case "403":
                            finish();
                            break;
                        default:
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same flow as updateSocket, but applies resData to an NexusWLDevice.
     */
    private void updateLight() {
        String USERID = SPUtils.getString(getApplicationContext(), "USERID");
        API_Resources.viewDevice(aq, USERID, deviceId, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
                try {
                    String resCode = object.getString("resCode");
                    switch (resCode) {
                        case "200":
                            JSONObject resData = object.getJSONObject("resData");
                            try {
                                ((NexusWLDevice) device).update(resData);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            updateViewsData(holder);

                            if (deviceScheduler != null) {
                                deviceScheduler.updateView();
                            }
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            break;
                        case "403":
                            finish();
                            break;
                        default:
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });
    }

    /**
     * Fetches a sensor, stores its sensitivity and applies resData. It then passes the same reply
     * to each temperature page and refreshes the scheduler page before dismissing the dialog and
     * redrawing. A 403 reply closes the screen.
     */
    private void updateSensor() {
        String USERID = SPUtils.getString(getApplicationContext(), "USERID");

        API_Resources.viewDevice(aq, USERID, deviceId, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);

                try {
                    Log.v("object", object.toString());
                    String resCode = object.getString("resCode");
                    switch (resCode) {
                        case "200":

                            JSONObject resData = object.getJSONObject("resData");
                            // With org.json, getString throws when "sensitivity" is absent. The
                            // outer catch then skips this whole update, including the redraw.
                            if (resData.getString("sensitivity") != null) {
                                device.sensitivityLevel = resData.getInt("sensitivity");
                            }
                            try {
                                device.update(resData);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (adapter != null) {
                                // Only SetTempFragment, SetExTempFragment and DeviceScheduler
                                // pages are fed; the History page is left to itself.
                                for (DeviceSubScreenFragment deviceSubScreenFragment : adapter.fragments) {
                                    if (deviceSubScreenFragment instanceof SetTempFragment) {
                                        ((SetTempFragment) deviceSubScreenFragment).getTemperatureReading(resData);
                                    }
                                    if (deviceSubScreenFragment instanceof SetExTempFragment) {
                                        ((SetExTempFragment) deviceSubScreenFragment).getTemperatureReading(resData);
                                    }
                                    if (deviceSubScreenFragment instanceof DeviceScheduler) {
                                        deviceSubScreenFragment.updateView();
                                    }
                                }
                            }

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            Log.v("device sensitivity", "" + device.status);
                            Log.v("device sensitivity", "" + resData.toString());
                            Log.v("macVer", "" + device.macVer);
                            updateViewsData(holder);
                            break;
                        case "403":
                            finish();
                            break;
                        default:
                            break;

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled and uses a transparent, message-less layout, so the screen
     * stays blocked until the first device data arrives.
     */
    private void createProgressDialog() {
        progressDialog = ProgressDialog.show(mContext, null, null, true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(null);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.progressdialog_trans);
    }

    /**
     * Static pager adapter over an in-order list of sub-screen fragments. It also records the
     * selected page index. Because it is static, it reaches the device only through the static
     * device field.
     */
    public static class MyAdapter extends FragmentPagerAdapter {
        private ArrayList<DeviceSubScreenFragment> fragments = new ArrayList<>();
        int currentIndex;

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Stores the fragment's list position and passes device.id as the "deviceID" argument.
         * device must be set first: if it is null the exception is swallowed and the fragment is
         * not added, although its position was already assigned.
         */
        public void addFragment(DeviceSubScreenFragment f) {
            try {
                f.position = fragments.size();
                Bundle args = new Bundle();
                args.putString("deviceID", device.id);

                f.setArguments(args);
                fragments.add(f);
            } catch (Exception e) {

            }
        }

        /**
         * currentIndex starts at 0 and changes only through setCurrentIndex, which the page
         * listener from initFragments calls.
         */
        public DeviceSubScreenFragment getCurrentFragment() {
            return fragments.get(currentIndex);
        }

        /**
         * Scans every fragment and returns the last one of the given type, or null when none
         * matches.
         */
        public DeviceSubScreenFragment getFragmentByType(DeviceSubScreenFragment.SubScreenType type) {
            DeviceSubScreenFragment fragment = null;
            for (DeviceSubScreenFragment f : fragments) {
                if (f.getType() == type) {
                    fragment = f;
                }
            }
            return fragment;
        }

        public int getCurrentIndex() {
            return currentIndex;
        }

        public void setCurrentIndex(int index) {
            this.currentIndex = index;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public DeviceSubScreenFragment getItem(int position) {
            // The same instance is returned each time, so page positions match the order of
            // addFragment calls.
            return fragments.get(position);
        }
    }


    @Override
    protected void onPause() {
        // Polling and the fragments stop whenever the screen leaves the foreground; onResume
        // restarts them.
        super.onPause();
        stopRefresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If no MenuActivity exists, the menu is opened so closing this screen still leaves the
        // user somewhere. The fragment list is then emptied.
        stopRefresh();
        if (MenuActivity.getInstance() == null) {
            openMenuActivity();
        }

        if (adapter != null) {
            adapter.fragments.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        // Reapplies the chosen locale to the base resources, reactivates the fragment on the
        // visible page and restarts polling.
        super.onResume();

        Locale locale = getCurrentLanguage();
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        if (adapter != null && mPager != null) {
            if (adapter.getCount() > 0 && adapter.fragments.size() > 0) {
                adapter.getItem(mPager.getCurrentItem()).becomeActive();
            }
        }

        startRefresh();
    }

    /**
     * Deactivates every fragment and removes any pending refresh, so no further server calls are
     * scheduled until startRefresh.
     */
    public void stopRefresh() {
        if (adapter != null) {
            if (adapter.getCount() > 0) {
                for (DeviceSubScreenFragment deviceSubScreenFragment : adapter.fragments) {
                    deviceSubScreenFragment.becomeInactive();
                }
            }
        }
        AQUtility.removePost(refreshDevice);
    }

    /**
     * Activates the current fragment, then removes and reposts refreshDevice. The removal keeps
     * repeated calls from queuing parallel polling loops.
     */
    public void startRefresh() {
        if (adapter != null) {
            if (adapter.fragments.size() > 0) {
                adapter.getCurrentFragment().becomeActive();
            }
        }
        AQUtility.removePost(refreshDevice);
        AQUtility.post(refreshDevice);
    }

    /**
     * The polling step on AQuery's handler. Until the device and fragments exist it asks for the
     * device list. After that it reactivates the visible page and, unless editing, fetches the
     * device by type. Each run schedules the next one 7000 ms later.
     */
    private final Runnable refreshDevice = new Runnable() {
        @Override
        public void run() {

            // Offline only shows a long toast; the requests below are still made.
            if (!API_Resources.isOnline(mContext)) {
                Toast.makeText(mContext, R.string.network_not_connected, Toast.LENGTH_LONG).show();
            }

            try {
                // Runs the list update while device is null or fragments are missing, passing this
                // activity as the DeviceManagerInterface.
                if (!(device != null && fragmentAdded)) {
                    if (DeviceManager.getSharedManager() == null) {
                        DeviceManager.getSharedManager(getApplication());
                    }

                    DeviceManager.getSharedManager().updateDeviceList(DeviceDetailActivity.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (adapter != null && mPager != null) {
                if (adapter.getCount() > 0 && adapter.fragments.size() > 0) {
                    adapter.getItem(mPager.getCurrentItem()).becomeActive();
                    Log.v(getClass().toString(), "adapter active: " + mPager.getCurrentItem());
                }
            }
            // The three type checks are independent ifs, so exactly one matches for the known
            // types and none for others.
            if (!isEditing && device != null) {
                if (device.deviceType == NexusDevice.DeviceType.DeviceSocket) {
                    updateSocket();
                }
                if (device.deviceType == NexusDevice.DeviceType.DeviceSensor) {
                    updateSensor();
                }
                if (device.deviceType == NexusDevice.DeviceType.DeviceLight) {
                    updateLight();
                }
            }
            // Any queued copy is cleared before the next run is scheduled, so only one delayed run
            // is ever pending.
            AQUtility.removePost(refreshDevice);
            AQUtility.postDelayed(refreshDevice, 7000);
        }
    };

    /**
     * Maps tab label n to pager page n. The hidden labels are trailing, so every visible label
     * points at an existing page.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cursor_text0:
                mPager.setCurrentItem(0);
                break;
            case R.id.cursor_text1:
                mPager.setCurrentItem(1);
                break;
            case R.id.cursor_text2:
                mPager.setCurrentItem(2);
                break;
            case R.id.cursor_text3:
                mPager.setCurrentItem(3);
                break;
        }
    }

    /**
     * Sends the opposite of the current local-alarm setting. Only a 200 reply flips the stored
     * flag and redraws; any other reply or exception shows a failure toast.
     */
    private View.OnClickListener setLocalAlarm = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (device != null) {
                API_Resources.setLocalAlarm(aq, SPUtils.getString(mContext, "USERID"), device.id, !device.localAlarm, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {
                        Log.d("LocalAlarm", String.valueOf(object));
                        try {
                            String resCode = object.getString("resCode");
                            switch (resCode) {
                                case "200":
                                    device.localAlarm = !device.localAlarm;
                                    updateViewsData(holder);
                                    break;
                                default:
                                    Toast.makeText(mContext, R.string.setFail, Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException e) {
                            Toast.makeText(mContext, R.string.setFail, Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {
                            Toast.makeText(mContext, R.string.setFail, Toast.LENGTH_SHORT).show();

                        }
                    }
                }.progress(LoadingDialog.Create(mContext)));
            }
        }
    };


    /**
     * Only G-sensor and PIR sensors change sensitivity; the button does nothing for other sensor
     * types.
     */
    private View.OnClickListener assistFunctionButtonClicked = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (device != null) {
                switch (device.sensorType) {
                    case SensorGSensor:
                        setSensitivity();
                        break;
                    case SensorPIR:
                        setSensitivity();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Opens the socket chart for the device's sub id "00". NO_HISTORY keeps the chart out of the
     * back stack once the user leaves it.
     */
    private View.OnClickListener displayPlot = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, SocketPlotActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("DEVICEID", device.id);
            intent.putExtra("SubID", "00");
            startActivity(intent);
        }
    };

    /**
     * Opens the rename dialog with the current title. On success the new name is shown at once,
     * and the pending 7-second refresh is replaced by one 200 ms away so the server's copy soon
     * follows.
     */
    public View.OnClickListener changeName = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RenameDialog renameDialog = new RenameDialog(mContext, aq, device.title, deviceId, null, RenameDialog.RenameAPIType.NexusDeviceName, new RenameDialog.DialogInterface() {
                @Override
                public void onRename(String newName) {
                    holder.detail_name.setText(newName);
                    AQUtility.removePost(refreshDevice);
                    AQUtility.postDelayed(refreshDevice, 200);
                }
            });
            renameDialog.show();
        }
    };


    /**
     * Sends value "01" to the device to turn its buzzer off. The reply is only logged; the UI does
     * not change.
     */
    private View.OnClickListener offalarm = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (device != null) {
                API_Resources.SetWLValue(aq, device.id, "01", new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {
                        try {
                            Log.v("offalarm", device.id+"offAlar");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };


    /**
     * Toggles the socket's first plug. A socket with no plugs or a lost device is ignored. The
     * local status flips before the request, so a 200 reply redraws the new icon. A failed reply
     * keeps the flipped status and shows a toast.
     */
    private View.OnClickListener powerBtnClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (device != null) {
                if (!device.isLost) {
                    if (((NexusWPDevice) device).plugs.size() == 0) {
                        return;
                    }
                    NexusWPDevice.WPPlug plug = ((NexusWPDevice) device).plugs.get(0);
                    String setControlSt = "00";
                    boolean status;
                    // An ON plug is sent "00" and becomes OFF locally; any other status is sent
                    // "01" and becomes ON.
                    if (plug.status == NexusDevice.DeviceStatus.DEVICE_STATUS_ON) {
                        status = true;
                    } else {
                        status = false;
                    }
                    if (!status) {
                        setControlSt = "01";
                    }
                    plug.status = (status ? NexusDevice.DeviceStatus.DEVICE_STATUS_OFF
                            : NexusDevice.DeviceStatus.DEVICE_STATUS_ON);
                    API_Resources.wpSetControl(aq, device.id, plug.id, setControlSt, new JsonCallback(mContext, false) {
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            super.callback(url, object, status);

                            try {
                                String resCode = object.getString("resCode");
                                switch (resCode) {
                                    case "200":
                                        setSocketPowerImage();
                                        break;
                                    default:
                                        Toast.makeText(mContext, R.string.setFail, Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(mContext, R.string.setFail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.progress(LoadingDialog.Create(mContext)));
                }
            }
        }
    };

    /**
     * Same toggle as powerBtnClicked for a light's first plug, redrawing with setLightPowerImage.
     */
    private View.OnClickListener WLpowerBtnClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (device != null) {
                if (!device.isLost) {

                    if (((NexusWLDevice) device).plugs.size() == 0) {
                        return;
                    }

                    NexusWLDevice.WPPlug plug = ((NexusWLDevice) device).plugs.get(0);
                    boolean status;
                    String setControlSt = "00";
                    if (plug.status == NexusDevice.DeviceStatus.DEVICE_STATUS_ON) {
                        status = true;
                    } else {
                        status = false;
                    }
                    if (!status) {
                        setControlSt = "01";
                    }
                    plug.status = (status ? NexusDevice.DeviceStatus.DEVICE_STATUS_OFF
                            : NexusDevice.DeviceStatus.DEVICE_STATUS_ON);
                    API_Resources.wpSetControl(aq, device.id, plug.id, setControlSt, new JsonCallback(mContext, false) {
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            super.callback(url, object, status);

                            try {
                                String resCode = object.getString("resCode");
                                switch (resCode) {
                                    case "200":
                                        setLightPowerImage();
                                        break;
                                    default:
                                        Toast.makeText(mContext, R.string.setFail, Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(mContext, R.string.setFail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.progress(LoadingDialog.Create(mContext)));
                }
            }
        }
    };

    /**
     * Draws the socket power icon from the first plug's status and the product code; codes "92" to
     * "94" have their own icons and others use the wp01 pair. device must be an NexusWPDevice, and
     * with no plugs the icon is left as is.
     */
    private void setSocketPowerImage() {
        if (((NexusWPDevice) device).plugs.size() != 0) {
            plug = ((NexusWPDevice) device).plugs.get(0);
            if (plug.status == NexusDevice.DeviceStatus.DEVICE_STATUS_ON) {
                switch (device.productCode) {
                    case "11":
                        holder.type_image.setImageResource(R.drawable.wp01_on);
                        break;
                    case "91":
                        holder.type_image.setImageResource(R.drawable.wp01_on);
                        break;
                    case "92":
                        holder.type_image.setImageResource(R.drawable.wp02_on);
                        break;
                    case "93":
                        holder.type_image.setImageResource(R.drawable.wp03_on);
                        break;
                    case "94":
                        holder.type_image.setImageResource(R.drawable.wp04_on);
                        break;
                    default:
                        holder.type_image.setImageResource(R.drawable.wp01_on);
                        break;
                }
            } else {
                switch (device.productCode) {
                    case "11":
                        holder.type_image.setImageResource(R.drawable.wp01_off);
                        break;
                    case "91":
                        holder.type_image.setImageResource(R.drawable.wp01_off);
                        break;
                    case "92":
                        holder.type_image.setImageResource(R.drawable.wp02_off);
                        break;
                    case "93":
                        holder.type_image.setImageResource(R.drawable.wp03_off);
                        break;
                    case "94":
                        holder.type_image.setImageResource(R.drawable.wp04_off);
                        break;
                    default:
                        holder.type_image.setImageResource(R.drawable.wp01_off);
                        break;
                }
            }
        }
    }

    /**
     * Draws the light's on or off icon from its first plug; device must be an NexusWLDevice, and
     * with no plugs the icon is left as is.
     */
    private void setLightPowerImage() {
        if (((NexusWLDevice) device).plugs.size() != 0) {
            wlplug = ((NexusWLDevice) device).plugs.get(0);
            if (wlplug.status == NexusDevice.DeviceStatus.DEVICE_STATUS_ON) {
                holder.type_image.setImageResource(R.drawable.wl01_on);
            } else {
                holder.type_image.setImageResource(R.drawable.wl01_off);
            }
        }
    }

    /**
     * Returns the static device, which is null until onUpdateDeviceList has found it.
     */
    public NexusDevice getNexusDevice() {
        return device;
    }


    /**
     * Greys every label, then darkens the one at activeNum; activeNum must be below the list size
     * or get throws.
     */
    private void setActiveTabTextColor(int activeNum, ArrayList<TextView> textViews) {
        for (TextView textView : textViews) {
            textView.setTextColor(getResources().getColor(R.color.Grey));
        }
        textViews.get(activeNum).setTextColor(getResources().getColor(R.color.darkerGrey));
    }


    /**
     * Collects the visible labels in order, so position indexes the visible tabs. Because hidden
     * labels are trailing, that index equals the page index.
     */
    private void setActiveTab(int position) {
        ArrayList<TextView> textViews = new ArrayList<>();
        if (cursorText0.getVisibility() == View.VISIBLE) {
            textViews.add(cursorText0);
        }
        if (cursorText1.getVisibility() == View.VISIBLE) {
            textViews.add(cursorText1);
        }
        if (cursorText2.getVisibility() == View.VISIBLE) {
            textViews.add(cursorText2);
        }
        if (cursorText3.getVisibility() == View.VISIBLE) {
            textViews.add(cursorText3);
        }
        setActiveTabTextColor(position, textViews);
    }

}
