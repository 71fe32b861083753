/*
 * Drives the profile tab of the app: it binds the menu rows of fragment_profile, shows the user's
 * nickname or username from SPUtils, and routes each row tap to another activity, a web page or
 * the logout flow. Each time the fragment resumes it asks the server for the user's information,
 * and if a thumbnail path comes back it shows a locally cached PNG or downloads, caches and then
 * shows it. All views live in one ViewHolder created in onCreate and filled in onViewCreated, so
 * methods that touch views, such as setReceivedDeviceCount and updateNickName, only work once the
 * view has been created. Calls that post to the UI thread also need the fragment to still have an
 * activity.
 */
package hk.com.quavonex.netzhome.Fragment;

import UI.Layout_Tools.RoundedImageView;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solrinor.camera.control.ITHKUserAccountManager;

import hk.com.quavonex.netzhome.Activity.LoginActivity;
import hk.com.quavonex.netzhome.Activity.LoginActivity2;
import hk.com.quavonex.netzhome.Activity.MenuActivity;
import hk.com.quavonex.netzhome.Activity.ModeSettingActivity;
import hk.com.quavonex.netzhome.Activity.ProfileDetailActivity;
import hk.com.quavonex.netzhome.Activity.SharedDeviceActivity;
import hk.com.quavonex.netzhome.Activity.UserGuideActivity;
import hk.com.quavonex.netzhome.Activity.UserInstructionActivity;
import hk.com.quavonex.netzhome.Activity.WebViewActivity;
import hk.com.quavonex.netzhome.Model.Common;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.common.API_Resources;
import hk.com.quavonex.netzhome.utils.LogoutDialog;
import hk.com.quavonex.netzhome.utils.SPUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class ProfileFragment extends Fragment implements View.OnClickListener{

    /**
     * Built once when the class loads, as a hidden folder under the external storage root; every
     * cached thumbnail file is written directly into it.
     */
    private static final String CACHE_PATH =  Environment.getExternalStorageDirectory().getAbsolutePath()+ "/.netzHome/pic/";
    /**
     * Created once in onCreate and kept across view re-creation; its fields are rebound each time
     * onViewCreated runs.
     */
    ViewHolder viewHolder;
    AQuery aq;
    Context mContext;

    ProgressDialog progressDialog;
    /**
     * Set only by the change-profile tap; the received-device case declares a local of the same
     * name that hides this field.
     */
    Intent intent;
    /**
     * Holds every view reference the fragment reads or writes, so lookups by id happen only once
     * per created view.
     */
    private class ViewHolder {

        LinearLayout receivedDevice;
        LinearLayout mode_setting;
        LinearLayout language;
        LinearLayout OTA;
        LinearLayout userGuide;
        LinearLayout terms;
        LinearLayout about;
        LinearLayout appVer;

        ImageView logout;
        ImageView profile_imageView;
        ImageView received_bubble;

        TextView user_email;
        TextView change_profile;
        TextView appVer_text;
        TextView received_count;


        RelativeLayout bubble_receive;
    }

    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * The argument Bundle is empty; it exists so that putArgsTofragments-style callers or the
     * framework always find a non-null arguments object.
     */
    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The AQuery instance is bound to the host activity and is passed on to the
        // user-information request and to the logout dialog.
        mContext = getActivity();
        aq = new AQuery(mContext);
        if (viewHolder ==null)
            viewHolder = new ViewHolder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skips the text update when the views are not yet bound. A stored literal "null" counts
        // as no nickname, so the username is shown instead.
        if (viewHolder!=null&&viewHolder.user_email!=null)
            {
                String nicknameString = SPUtils.getString(getActivity(), "NICKNAME");
                if (nicknameString.isEmpty()||nicknameString.equals("null"))
                    viewHolder.user_email.setText(SPUtils.getString(getActivity(),"USERNAME"));
                else
                    viewHolder.user_email.setText(SPUtils.getString(getActivity(),"NICKNAME"));
            }

        // Runs on every resume, so coming back from ProfileDetailActivity re-queries the server;
        // the image itself is only downloaded when no cached file matches the returned path.
        getUserThumbnail();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewHolder.receivedDevice = (LinearLayout)view.findViewById(R.id.profile_received_device);
        viewHolder.mode_setting = (LinearLayout)view.findViewById(R.id.profile_mode_setting);
        viewHolder.language = (LinearLayout)view.findViewById(R.id.profile_language);
        viewHolder.OTA = (LinearLayout)view.findViewById(R.id.profile_OTA);
        viewHolder.userGuide = (LinearLayout)view.findViewById(R.id.profile_userGuide);
        viewHolder.terms = (LinearLayout)view.findViewById(R.id.profile_terms);
        viewHolder.about = (LinearLayout)view.findViewById(R.id.profile_about);
        viewHolder.appVer = (LinearLayout)view.findViewById(R.id.profile_app_ver);
        viewHolder.logout = (ImageView)view.findViewById(R.id.profile_logout);
        viewHolder.profile_imageView = (ImageView) view.findViewById(R.id.profile_imageView);

        // The bundled placeholder picture is shown, cropped at 200, until getUserThumbnail
        // replaces it.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.profile_pic);
        viewHolder.profile_imageView.setImageBitmap(RoundedImageView.getCroppedBitmap(bitmap, 200));


        viewHolder.bubble_receive = (RelativeLayout)view.findViewById(R.id.profile_received_bubble);

        viewHolder.received_bubble = (ImageView)view.findViewById(R.id.received_devices_bubble);

        // The bubble is tinted only when the layout has it; SRC_ATOP keeps the icon's alpha shape
        // and paints it in the accent colour.
        if (viewHolder.received_bubble!=null)
            viewHolder.received_bubble.setColorFilter(getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP);

        viewHolder.user_email = (TextView)view.findViewById(R.id.profile_email);
        viewHolder.change_profile = (TextView)view.findViewById(R.id.profile_changeProfile);
        viewHolder.appVer_text = (TextView)view.findViewById(R.id.profile_app_ver_text);
        viewHolder.received_count = (TextView)view.findViewById(R.id.profile_received_count);

        viewHolder.receivedDevice.setOnClickListener(this);
        viewHolder.mode_setting.setOnClickListener(this);
        viewHolder.language.setOnClickListener(this);
        viewHolder.OTA.setOnClickListener(this);
        viewHolder.userGuide.setOnClickListener(this);
        viewHolder.terms.setOnClickListener(this);
        viewHolder.about.setOnClickListener(this);
        viewHolder.appVer.setOnClickListener(this);
        viewHolder.logout.setOnClickListener(this);
        viewHolder.user_email.setOnClickListener(this);
        viewHolder.change_profile.setOnClickListener(this);

        // Shows the localized label plus the package versionName, for example "Version 1.2"; any
        // failure in the lookup is logged and the layout's default text stays.
        try {
            String app_version =  getString(R.string.profile_appVersion) + " "+getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionName;
            viewHolder.appVer_text.setText(app_version);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Only an empty nickname falls back to the username here; onResume runs after this and
        // reapplies the rule that also treats "null" as missing.
        if (!SPUtils.getString(getActivity(), "NICKNAME").isEmpty())
            viewHolder.user_email.setText(SPUtils.getString(getActivity(),"NICKNAME"));
        else
            viewHolder.user_email.setText(SPUtils.getString(getActivity(),"USERNAME"));

    }

    void getUserThumbnail()
    {
        // The request uses the stored USERID; the result arrives later in the callback, not when
        // this method returns.
        API_Resources.getUserInformation(aq, SPUtils.getString(getActivity(), "USERID"), new AjaxCallback<JSONObject>()
        {
            @Override
            public void callback(final String url, JSONObject json, AjaxStatus status)
            {
                super.callback(url, json, status);
                try
                {
                    // If the request failed and json is null, or a key is missing, the exception
                    // is caught by the outer catch and the picture is left unchanged; any resCode
                    // other than "200" is ignored.
                    String resCode = json.getString("resCode");
                    switch (resCode)
                    {
                        case "200":
                            JSONObject resData = json.getJSONObject("resData");
                            final String imagePath = resData.getString("thumbnail_relative_url");

                            // The server may send the text "null" or an empty string when the user
                            // has no thumbnail; in both cases nothing is loaded.
                            if (!imagePath.equals("null")&&!imagePath.isEmpty())
                            {
                               // Turns the relative URL into one flat file name, for example
                               // "user/t.png?v=3" becomes "user_t.png_v_3" in the cache folder, so
                               // each distinct path and query gets its own cached copy.
                               final String savePath = CACHE_PATH+ imagePath.replace("/","_").replace("?","_").replace("=","_");


                                final File imageFile = new File(savePath);

                                // Cache hit: the file is decoded on the callback thread and
                                // cropped at 500, whereas a fresh download below is cropped at
                                // 200.
                                if (imageFile.exists())
                                {
                                    final Bitmap bitmap = BitmapFactory.decodeFile(savePath);

                                    viewHolder.profile_imageView.setImageBitmap(RoundedImageView.getCroppedBitmap(bitmap, 500));

                                }
                                else
                                {


                                    // Cache miss: the download and file write run off the UI
                                    // thread, and only the final setImageBitmap is posted back to
                                    // it.
                                    new AsyncTask<String, String, String>() {

                                        @Override
                                        protected String doInBackground(String... params) {


                                            InputStream input = null;
                                            try
                                            {
                                                File cacheDir = new File(CACHE_PATH);

                                                // mkdirs creates any missing parent folders; its
                                                // result is not checked, so a failure shows up later
                                                // as an exception from FileOutputStream.
                                                if (!cacheDir.exists()) {
                                                    cacheDir.mkdirs();
                                                    Log.v("make dir", "make dir");
                                                }

                                                // The relative path from the server is appended to a
                                                // fixed host prefix to form the download URL.
                                                URL url = new URL("https://server.example/"+imagePath);
                                                input = url.openStream();

                                                // decodeStream reads the whole response; it returns
                                                // null when the bytes are not an image, which the
                                                // check below turns into an IOException.
                                                final Bitmap bitmap = BitmapFactory.decodeStream(input);
                                                // A reply that is no picture (an error page) is not
                                                // cached: the next visit asks again.
                                                if (bitmap == null)
                                                    throw new IOException("not a picture: " + url);

                                                // png is lossless, so quality is ignored but must be provided
                                                OutputStream output = new FileOutputStream(savePath);

                                                try {
                                                    // The PNG is written to disk before the view is
                                                    // updated, so the next resume finds the cached file
                                                    // even if the fragment has gone.
                                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);


                                                    // The fragment may have been detached while the
                                                    // download ran; without an activity there is no UI
                                                    // thread to post to, so the picture is only cached.
                                                    if (getActivity() != null) {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {

                                                                viewHolder.profile_imageView.setImageBitmap(RoundedImageView.getCroppedBitmap(bitmap, 200));
                                                            }
                                                        });
                                                    }
                                                } finally {
                                                    // Closing in finally makes sure the file handle is
                                                    // released even when compress or the UI post throws.
                                                    output.close();
                                                }
                                            } catch (MalformedURLException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            finally {

                                                // The network stream is closed on every path,
                                                // including when opening the URL or decoding failed.
                                                try {
                                                    if (input != null)
                                                        input.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }

                                            }


                                            return null;
                                        }

                                    }.execute();

                                }

                            }


                            break;
                        default:
                            break;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }


    @Override
    public void onClick(View view) {


        // Tapping the OTA, app-version or email row does nothing; the other rows each open one
        // screen or dialog.
        switch (view.getId())
        {
            case R.id.profile_received_device:
                Intent intent = new Intent(getActivity(), SharedDeviceActivity.class);

                startActivity(intent);
                break;

            case R.id.profile_mode_setting:
                Intent modeSettingIntent = new Intent(getActivity(), ModeSettingActivity.class);

                startActivity(modeSettingIntent);
                break;
            case R.id.profile_language:

                BubbleLanguageFragment bubbleLanguageFragment = new BubbleLanguageFragment();
                // Uses the activity's framework FragmentManager, not the support one, and adds the
                // language picker on top of R.id.container; the back-stack entry lets Back remove
                // it again.
                getActivity().getFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, bubbleLanguageFragment)
                        .addToBackStack(bubbleLanguageFragment.getClass().toString())
                        .commit();

                break;

            case R.id.profile_OTA:
                break;

            case R.id.profile_userGuide:


                // Common.AppID picks the guide screen: "102" opens UserGuideActivity, "115" opens
                // UserInstructionActivity, and any other ID opens a web page.
                switch (Common.AppID)
                {
                    case "102":
                        
                        Intent userGuideIntent = new Intent(getActivity(), UserGuideActivity.class);
                        startActivity(userGuideIntent);
                        

                        break;
                   case "115":

                        Intent userInstructionIntent = new Intent(getActivity(), UserInstructionActivity.class);
                        startActivity(userInstructionIntent);
                        

                       break;
                    default:

                        Intent webPageIntent =  new Intent(getActivity(),WebViewActivity.class);
                        // The host activity is cast to LocalizationActivity; the current language
                        // code is appended to the base URL, for example "en" added to the end of
                        // USERINSTRUCTIONS_URL.
                        webPageIntent.putExtra("url", Common.USERINSTRUCTIONS_URL + ((LocalizationActivity) getActivity()).getCurrentLanguage().getLanguage());
                        startActivity(webPageIntent);
                        
                        break;


                }
                break;

            case R.id.profile_terms:


                // This switch has only a default branch, so every app ID opens the same terms
                // page; the about row below works the same way.
                switch (Common.AppID) {
                    
                    default:
                        Intent termsIntent = new Intent(getActivity(), WebViewActivity.class);
                        termsIntent.putExtra("url", Common.TERMSCONDITIONS_URL);
                        startActivity(termsIntent);
                        break;
                }

                break;
            case R.id.profile_about:


                switch (Common.AppID) {
                    
                    default:
                        Intent aboutIntent = new Intent(getActivity(), WebViewActivity.class);
                        aboutIntent.putExtra("url", Common.ABOUTUS_URL);
                        startActivity(aboutIntent);
                        break;
                }


                break;
            case R.id.profile_app_ver:

                break;
            case R.id.profile_logout:
                logout();
                break;

            case R.id.profile_email:
                break;
            case R.id.profile_changeProfile:

                this.intent = new Intent(getActivity(), ProfileDetailActivity.class);
                startActivity(this.intent);
                break;

            default:break;
        }




    }

    private void logout()
    {
        // The dialog receives the AQuery instance and calls onLogout; the local cleanup below runs
        // only from that callback.
        LogoutDialog logoutDialog = new LogoutDialog(getActivity(), aq, new LogoutDialog.DialogInterface() {
            @Override
            public void onLogout() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Clean-up order: camera SDK logout, drop the shared DeviceManager, wipe
                        // the stored account, reset FIRSTOPEN, then clear the SDK held by
                        // MenuActivity; all of it finishes before the login screen is started.
                        ITHKUserAccountManager userAccountManager = new ITHKUserAccountManager(getActivity().getApplicationContext());
                        userAccountManager.userLogout();
                        DeviceManager.destroySharedManager();
                        SPUtils.clearAccount(getActivity());
                        SPUtils.putBoolean(getActivity(), "FIRSTOPEN", false);
                        MenuActivity.getInstance().clearSDK();

                        Intent intent;
                        // App ID "102" uses the second login screen; every other ID uses
                        // LoginActivity.
                        if (Common.AppID.equals("102"))
                            intent = new Intent(getActivity(), LoginActivity2.class);
                        else
                            intent = new Intent(getActivity(), LoginActivity.class);

                        // CLEAR_TASK together with NEW_TASK starts the login screen in a fresh
                        // task, so Back cannot return to the logged-in screens; MenuActivity is
                        // also finished explicitly.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(intent);
                        MenuActivity.getInstance().finish();
                    }
                });

            }
        });
        logoutDialog.show();

    }

    /**
     * Copies seven stored account values (user id, interval, token, username, password, saved
     * device list and nickname) into a new Bundle and replaces the target fragment's arguments, so
     * it has to be called before that fragment is added.
     */
    void putArgsTofragments(Fragment fragment)
    {
        Bundle globalData = new Bundle();
        globalData.putString("USERID", SPUtils.getString(getActivity(), "USERID"));
        globalData.putString("APPINTERVAL", SPUtils.getString(getActivity(), "APPINTERVAL"));
        globalData.putString("TOKEN", SPUtils.getString(getActivity(), "TOKEN"));
        globalData.putString("USERNAME", SPUtils.getString(getActivity(), "USERNAME"));
        globalData.putString("PASSWORD", SPUtils.getString(getActivity(), "PASSWORD"));
        globalData.putString("SAVED_DEVICE_LIST", SPUtils.getString(getActivity(), "SAVED_DEVICE_LIST"));
        globalData.putString("NICKNAME", SPUtils.getString(getActivity(), "NICKNAME"));

        fragment.setArguments(globalData);

    }

    /**
     * Can be called from any thread because the work is posted to the UI thread, but it needs an
     * attached activity and views already bound by onViewCreated.
     */
    public void setReceivedDeviceCount(final int count)
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A positive count shows the bubble with the number, for example 3 shows "3"; zero
                // or a negative count hides the bubble and leaves the old number in the text view.
                if (count>0)
                {
                    viewHolder.bubble_receive.setVisibility(View.VISIBLE);
                    viewHolder.received_count.setText(Integer.toString(count));

                }
                else
                {
                    viewHolder.bubble_receive.setVisibility(View.GONE);
                }
            }
        });
    }

    private void createProgressDialog()
    {

        // Shows an indeterminate, non-cancellable dialog, then makes its window background
        // transparent (colour 0) and swaps its content for the custom progressdialog_trans layout,
        // so only that layout is visible.
        progressDialog = ProgressDialog.show(getActivity(), null, null, true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(null);
        progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(0));
        progressDialog.setContentView(R.layout.progressdialog_trans);


    }

    /**
     * Applies the same nickname rule as onResume: an empty nickname or the literal "null" shows
     * the username instead. The guard makes the call a no-op before the views are bound.
     */
    public void updateNickName()
    {
        if (viewHolder!=null&&viewHolder.user_email!=null)
        {

            String nicknameString = SPUtils.getString(getActivity(), "NICKNAME");
            if (nicknameString.isEmpty()||nicknameString.equals("null"))
                viewHolder.user_email.setText(SPUtils.getString(getActivity(),"USERNAME"));
            else
                viewHolder.user_email.setText(SPUtils.getString(getActivity(),"NICKNAME"));

        }
    }


}
