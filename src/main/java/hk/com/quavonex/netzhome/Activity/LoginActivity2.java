/*
 * Shows the login screen, sends the entered credentials with a push token to the server, and on
 * success stores the session in shared preferences before opening MenuActivity. onCreate reads
 * saved preferences, sizes the logo and starts a screen fade-in; when the fade ends, a saved user
 * id skips straight to the menu, otherwise the form is wired up and the logo animation runs. The
 * push token is fetched on a background thread into the token field, which login() later reads.
 * initView must run before login() or onActivityResult can touch the form fields, and it only runs
 * on the not-logged-in path.
 */
package hk.com.quavonex.netzhome.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;

import hk.com.quavonex.netzhome.Model.Common;
import hk.com.quavonex.netzhome.Model.LocalizeHelper;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.Untils.AppUnity;
import hk.com.quavonex.netzhome.common.API_Resources;
import hk.com.quavonex.netzhome.utils.SPUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity2 extends LocalizationActivity {


    /**
     * Request code passed to the Play Services error dialog shown by checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private Context mContext;

    private EditText et_username;
    private EditText et_password;
    private AppCompatRadioButton rememberButton;
    /**
     * Own copy of the remember-me state, flipped by the radio button's click listener so the
     * button can also be cleared.
     */
    private boolean rememberMe = false;
    private ProgressDialog dialog;
    /**
     * Push token written by the background task in getTokenInBackground and read by login(); stays
     * null until a fetch succeeds.
     */
    private String token;

    AQuery aq;

    ImageView logo;

    LinearLayout bottom_layout;

    /**
     * Screen height in pixels, the base for every logo size and position.
     */
    float screenHeight;

    private RelativeLayout full_screen;

    Animation animationFadeIn;

    DisplayMetrics displaymetrics;

    /**
     * Values read from shared preferences by initSP; SP_userId decides whether the fade-in ends in
     * an automatic redirect, and SP_username fills the username field.
     */
    String SP_userId,SP_username, SP_pwd,SP_token;





    public static final int REQUEST_CODE_REG = 99;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from a request started with REQUEST_CODE_REG is handled.
        if (requestCode == REQUEST_CODE_REG && resultCode == Activity.RESULT_OK) {
            // The fields are null until initView has run, which happens only after the fade-in on
            // the not-logged-in path.
            if (et_username != null && et_password != null) {
                String username = data.getStringExtra("USERNAME");
                et_username.setText(username);
                // The username comes back from the extra and the password is cleared, so the user
                // types it again.
                et_password.setText("");
            }
        }
    }


    @Override
    public void onResume(){
        super.onResume();
        // A token fetch starts on every resume, so the field can be filled again after returning
        // to the screen.
        getTokenInBackground();

        Locale locale = getCurrentLanguage();
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // The current language is pushed into the base context's resources so strings loaded later
        // use it.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_login);

        mContext = this;
        aq = new AQuery(mContext);

        logo = (ImageView) findViewById(R.id.login_logo);

        //Get Screen Info
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;

        // Set ImageView size
        if (logo != null) {
            // The logo is 18% of the screen height, e.g. 1920 px gives 345 px.
            logo.getLayoutParams().height = (int) (screenHeight * 0.18f);
            // The logo starts at 30% of the height (576 px on a 1920 px screen); loadIconAnimation
            // later moves it up.
            logo.animate().x(0).y(screenHeight * 0.30f).setDuration(0);
        }

        //To see whether already logged in
        initSP();

        loadFadeIn();
    }
    void initSP(){
        // Each key is read once here; later changes to the preferences are not picked up by these
        // fields.
        SP_userId = SPUtils.getString(mContext,"USERID");
        SP_username = SPUtils.getString(mContext, "USERNAME");
        SP_pwd = SPUtils.getString(mContext, "PASSWORD");
        SP_token = SPUtils.getString(mContext,"TOKEN");
    }

    /**
     * Binds the form views and their click handlers; called only from the fade-in runnable when no
     * user id is saved.
     */
    private void initView(){

        et_username = (EditText) findViewById(R.id.et_username);
        et_password = (EditText) findViewById(R.id.et_password);
        et_username.setNextFocusDownId(R.id.et_password);
        et_password.setNextFocusDownId(R.id.et_password);

        Button btn_login = (Button) findViewById(R.id.btn_login);
        TextView signUp = (TextView) findViewById(R.id.textview_signUp);
        TextView resetPw = (TextView) findViewById(R.id.forget_pass);
        TextView resend_email = (TextView) findViewById(R.id.login_resend_email);
        // A single enabled-state entry, so the tint colour applies while the button is enabled.
        ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}}, new int[]{
                getResources().getColor(R.color.radioBtn_tint)
        });

        rememberButton = (AppCompatRadioButton) findViewById(R.id.radioButton_remember);
        if(rememberButton!=null) {
            rememberButton.setSupportButtonTintList(colorStateList);
            // The saved RememberMe flag sets the button's starting state.
            rememberButton.setChecked(SPUtils.getBoolean(mContext, "RememberMe"));
            rememberMe = rememberButton.isChecked();

            rememberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is toggled and then applied, so a click on an already checked
                    // button unchecks it.
                    rememberMe = !rememberMe;
                    rememberButton.setChecked(rememberMe);
                }
            });
        }

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        if(resetPw!=null) {
            resetPw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetPass();
                }
            });
        }

        if(signUp!=null) {
            signUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 註冊頁

                    String url = String.format("%ssite/register?appId=%s&lang=%s", "https://app.homeservice.example/", Common.AppID, LocalizeHelper.getDefaultLanguage());
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            });
        }
        if(resend_email!=null){
            resend_email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LoginActivity2.this, ResendEmailActivity.class);
                    startActivity(intent);
                }
            });
        }

        // With remember-me on, the saved username is filled in; the password field is left empty.
        if(rememberButton.isChecked()) {
            et_username.setText(SP_username);

        }

    }
    public void resetPass(){
        Intent intent = new Intent(mContext, ResetPasswordActivity.class);
        startActivity(intent);
    }

    /**
     * Returns true only when Play Services reports SUCCESS; for errors the user can resolve, it
     * also shows the system dialog.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i("token","Get token error.");
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.i("token", "This device is NOT supported.");
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    private void getTokenInBackground() {
        Log.i("token","getTokenInBackground");
        // getToken does network work, so it runs in doInBackground; the task returns nothing and
        // only sets the token field.
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                Log.i("token","getTokenInBackground AsyncTask");
                InstanceID instanceID = InstanceID.getInstance(mContext);
                try {
                    token = instanceID.getToken(Common.SENDER_ID,
                            "GCM", null);
                    Log.i("token", token);
                } catch (IOException e) {
                    // On an IOException the token field keeps its old value, which is null if no
                    // fetch has succeeded yet.
                    e.printStackTrace();
                }
                return null;
            }
        };
        task.execute(new Object());
    }

    private void login() {

        // With no token, a notice is shown but the login still goes ahead, sending an empty string
        // as the token.
        if(token==null){
            new AlertDialog.Builder(mContext)
                    .setTitle(getResources().getString(R.string.login_msg_noToken))
                    .setCancelable(false)
                    .setNegativeButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
            token="";
        }
        Log.i("token", token.isEmpty()? "No token":token);
        AppUnity.hideKeyboard(mContext, getCurrentFocus());

        // Empty username is reported before empty password; the request is sent only when both are
        // filled.
        if (et_username.getText() != null && et_password.getText() != null) {
            final String username = et_username.getText().toString();
            final String password = et_password.getText().toString();
            if (username.isEmpty()) {
                Toast.makeText(mContext, getResources().getString(R.string.login_email_error), Toast.LENGTH_SHORT).show();
            } else if (password.isEmpty()) {
                Toast.makeText(mContext, getResources().getString(R.string.login_password_error), Toast.LENGTH_SHORT).show();
            } else {
                final String platform = "A";

                // A cancel-proof progress dialog with a transparent custom layout blocks input
                // until the callback closes it.
                dialog = ProgressDialog.show(this, null, null, true);
                dialog.setCancelable(false);
                dialog.setMessage(null);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.progressdialog_trans);
                // Platform "A" is sent with the credentials and token; the callback maps the
                // reply's resCode to one of four outcomes.
                API_Resources.Login(aq, username, password, token, platform, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {

                        String resCode = null;

                        try {
                            // A null reply or a missing key throws here and ends in the catch
                            // block, which shows the server-error message.
                            resCode = object.getString("resCode");
                            int resultType = -1;
                            // The server code is mapped to an outcome: "200" success, "401"
                            // account not activated, "403" login failed, and "500" or any other
                            // code an internal server error; e.g. "401" gives 1 and the
                            // not-activated toast.
                            switch (resCode) {
                                case "200":
                                    resultType = 0;
                                    break;
                                case "401":
                                    resultType = 1;
                                    break;
                                case "403":
                                    resultType = 2;
                                    break;
                                case "500":
                                default:
                                    resultType = 3;
                                    break;
                            }
                            switch (resultType) {
                                case 0://成功
                                    Map<String, Object> spMap = new HashMap<>();
                                    spMap.put("USERNAME", username);
                                    spMap.put("USERID", object.getJSONObject("resData").getString("userId"));
                                    spMap.put("PW_SESSION",object.getJSONObject("resData").getString("pw_session"));
                                    spMap.put("TOKEN", token);
                                    // Three zeros are appended to the text, e.g. an appinterval of
                                    // "30" is stored as "30000".
                                    spMap.put("APPINTERVAL", object.getJSONObject("resData").getString("appinterval") + "000");
                                    // Storing FIRSTOPEN as false keeps later launches from
                                    // resetting the language to the system locale.
                                    spMap.put("FIRSTOPEN", false);
                                    spMap.put("RememberMe", rememberButton.isChecked());
                                    spMap.put("NICKNAME", object.getJSONObject("resData").getString("nickname"));

                                    // The map is saved before the menu opens; USERID from it is
                                    // what later skips this screen.
                                    SPUtils.saveSpInfo(mContext, spMap);
                                    Common.Mode = object.getJSONObject("resData").getString("mode");
                                    redirectToMenu();
                                    dialog.cancel();
                                    break;
                                case 1://未啟動帳號
                                    Toast.makeText(mContext, getResources().getString(R.string.login_account_not_activated), Toast.LENGTH_SHORT).show();
                                    dialog.cancel();
                                    break;
                                case 2://登入失敗
                                    Toast.makeText(mContext, getResources().getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
                                    dialog.cancel();
                                    break;
                                case 3://內部伺服器錯誤
                                    Toast.makeText(mContext, getResources().getString(R.string.login_fail_internal_server), Toast.LENGTH_SHORT).show();
                                    dialog.cancel();
                                    break;
                            }
                        } catch (Exception e) {

                            ((LoginActivity2) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog is dismissed and the error toast shown on the UI
                                    // thread.
                                    dialog.dismiss();
                                    Toast.makeText(mContext, getResources().getString(R.string.login_fail_internal_server), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    }
                });
            }
        }
    }

    private void redirectToMenu() {
        Intent intent = new Intent(mContext, MenuActivity.class);
        // The menu opens as a new task, and finish() removes the login screen so Back does not
        // return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // MultiDex must be installed when the base context is attached, before classes from
        // secondary dex files are loaded.
        MultiDex.install(getApplication());
    }

    private void loadFadeIn(){
        animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        full_screen = (RelativeLayout)findViewById(R.id.activity_login_full_screen);

        // The runnable is posted with a delay equal to the fade-in length, and the fade starts
        // just below, so the runnable runs once the fade has ended.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if(full_screen!=null){
                    full_screen.clearAnimation();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and up, storage, camera and audio permissions are requested after
                    // the fade, whichever branch follows.
                    ActivityCompat.requestPermissions(LoginActivity2.this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO},1);
                }

                //Redirect directly
                if(!SP_userId.isEmpty()){
                    Intent intent = new Intent(LoginActivity2.this, MenuActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();

                }else{//First login / Logout
                    // Only when Play Services is available is a token fetch started here, in
                    // addition to the one from onResume.
                    if(checkPlayServices()) {
                        getTokenInBackground();

                    }

                    //First Open App
                    if(SPUtils.getBoolean(mContext, "FIRSTOPEN")){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // On API 24 and up the first entry of the system locale list is used;
                            // older versions read the single locale field.
                            setLanguage(Resources.getSystem().getConfiguration().getLocales().get(0));

                        } else {
                            //noinspection deprecation
                            setLanguage(Resources.getSystem().getConfiguration().locale);

                        }
                        SPUtils.putBoolean(mContext, "FIRSTOPEN", false);
                    }

                    // The form is wired only on this path; in the redirect branch initView never
                    // runs.
                    initView();
                    loadIconAnimation();
                }

            }

        }, animationFadeIn.getDuration());
        if(full_screen != null){
            full_screen.setVisibility(View.VISIBLE);
            full_screen.startAnimation(animationFadeIn);
        }
    }

    private void loadIconAnimation() {

        // Over 1500 ms the logo moves to 12% of the height, e.g. 230 px on a 1920 px screen.
        logo.animate().x(0).y(screenHeight * 0.12f).setDuration(1500);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Animate the bottom to appear
                bottom_layout = (LinearLayout) findViewById(R.id.login_bottom_layout);
                bottom_layout.setVisibility(View.VISIBLE);
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1.0f);
                // After the same 1500 ms, the bottom layout appears and fades from 20% to full
                // opacity over one second.
                alphaAnimation.setDuration(1000);
                bottom_layout.setAnimation(alphaAnimation);

            }

        }, 1500);
    }
}
