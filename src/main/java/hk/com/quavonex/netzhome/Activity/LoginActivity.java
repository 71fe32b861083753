/*
 * Login screen that forwards straight to the menu when a user ID is already stored. Otherwise it
 * requests a push token in the background, sets the language from the system once on first open,
 * and builds the form. Login sends username, password, the token and platform "A" to the API. A
 * resCode of 200 stores the session fields in shared preferences and opens the menu; other codes
 * show a toast. The token field is shared: a background task writes it, and login reads it on the
 * UI thread, falling back to an empty string when it is still null.
 */
package hk.com.quavonex.netzhome.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends LocalizationActivity {

    /**
     * When a result comes back with this request code and RESULT_OK, onActivityResult copies the
     * returned username into the form.
     */
    public static final int REQUEST_CODE_REG = 99;
    private EditText et_username;
    private EditText et_password;
    private Context mContext;

    /**
     * Null until a background fetch succeeds. login replaces null with "", and a fetch that
     * finishes later overwrites it.
     */
    private String token;
    private boolean rememberMe = false;
    private ProgressDialog dialog;
    AQuery aq;
    private AppCompatRadioButton rememberButton;
    DisplayMetrics displaymetrics;
    float density;
    private boolean keyboardShown = false;
    private boolean FocusAlready =false;
    boolean isTokenTimeOut = false;

    /**
     * Values read from shared preferences by initSP in onCreate, before the already-logged-in
     * check uses SP_userId.
     */
    String SP_userId,SP_username,SP_pwd,SP_token;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The field checks matter because initView never runs on the path that forwards straight
        // to the menu, so both fields stay null there.
        if (requestCode == REQUEST_CODE_REG && resultCode == RESULT_OK
                && et_username != null && et_password != null) {

            String username = data.getStringExtra("USERNAME");

            et_username.setText(username);
            // Only the username is carried over; the password is cleared so it must be typed.
            et_password.setText("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests a token on every resume, in addition to the onCreate request, so two fetches
        // may run; whichever finishes last sets token.
        getTokenInBackground();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_login);

        density = this.getResources().getDisplayMetrics().density;
        mContext = this;
        aq = new AQuery(mContext);
        initSP();
        Log.v("locale",getCurrentLanguage().toString());

        // A stored ID other than "" or the literal "USERID" counts as logged in. The activity
        // opens the menu and finishes, and skips the form setup.
        if (!SP_userId.equals("") && !SP_userId.equals("USERID")) {
            Intent intent = new Intent(mContext, MenuActivity.class);
            startActivity(intent);
            finish();

        } else {
            if (checkPlayServices()) {
                getTokenInBackground();
            }

            // Runs only while FIRSTOPEN is true; it is then set false here and also in the login
            // success branch. API 24 and later read the first entry of getLocales(); older
            // versions read the single locale field.
            if(SPUtils.getBoolean(mContext,"FIRSTOPEN")){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setLanguage(Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage());
                    Log.v("locale",Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage());
                }
                else{
                    setLanguage(Resources.getSystem().getConfiguration().locale.getLanguage());
                    Log.v("locale",Resources.getSystem().getConfiguration().locale.getLanguage());
                }
                SPUtils.putBoolean(mContext,"FIRSTOPEN",false);
            }

            initView();
        }
    }

    void initSP(){
        SP_userId = SPUtils.getString(mContext,"USERID");
        SP_username = SPUtils.getString(mContext,"USERNAME");
        SP_pwd = SPUtils.getString(mContext,"PASSWORD");
        SP_token = SPUtils.getString(mContext,"TOKEN");
    }

    private void initView() {
        // init UI
        et_username = (EditText) findViewById(R.id.et_username);
        et_password = (EditText) findViewById(R.id.et_password);
        // Down from the username goes to the password field; the password field's next-down points
        // at itself.
        et_username.setNextFocusDownId(R.id.et_password);
        et_password.setNextFocusDownId(R.id.et_password);

        Button btn_login = (Button) findViewById(R.id.btn_login);
        TextView signUp = (TextView) findViewById(R.id.textview_signUp);
        TextView resetPw = (TextView) findViewById(R.id.forget_pass);
        TextView resend_email = (TextView) findViewById(R.id.login_resend_email);

        displaymetrics = new DisplayMetrics();
        getWindow().getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

        // Login button height is 7% of the screen height, truncated: a 1920 px tall screen gives
        // 134 px.
        btn_login.getLayoutParams().height = (int) (height * 0.07f);

        // A single state, enabled, mapped to radioBtn_tint, so the radio button draws in that
        // colour whenever it is enabled.
        ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}}, new int[]{getResources().getColor(R.color.radioBtn_tint)});
        rememberButton = (AppCompatRadioButton) findViewById(R.id.radioButton_remember);

        if (rememberButton != null) {
            rememberButton.setSupportButtonTintList(colorStateList);
            // The stored RememberMe flag sets the initial check, and rememberMe mirrors it.
            rememberButton.setChecked(SPUtils.getBoolean(mContext, "RememberMe"));
            rememberMe = rememberButton.isChecked();

            rememberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A radio button cannot normally be unchecked by tapping, so the flag is
                    // flipped and written back, making it act like a checkbox.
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

        if (resetPw != null) {
            resetPw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetPass();
                }
            });
        }

        if (signUp != null) {
            signUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Registration happens in a web page: the address carries the app ID and the
                    // current language and is opened by WebViewActivity.
                    String url = String.format("%ssite/register?appId=%s&lang=%s", "https://app.homecloud.example/", Common.AppID, LocalizeHelper.getDefaultLanguage());

                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);

                }
            });
        }

        if (resend_email != null) {
            resend_email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LoginActivity.this, ResendEmailActivity.class);
                    startActivity(intent);
                }
            });
        }

        // With remember-me on, the username saved at the last successful login is prefilled.
        if (rememberButton.isChecked()) {
            et_username.setText(SP_username);
        }
    }

    public void resetPass() {
        Intent intent = new Intent(mContext, ResetPasswordActivity.class);
        startActivity(intent);
    }

    /**
     * Returns true only when Play services reports SUCCESS. For errors the user can resolve it
     * also shows the library's error dialog with request code 9000; for other errors it only
     * returns false.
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
        }
        return resultCode == ConnectionResult.SUCCESS;
    }

    private void getTokenInBackground() {
        Log.i("token", "getTokenInBackground");
        // Fetches the instance ID token for SENDER_ID with scope "GCM" off the UI thread. On
        // IOException token keeps its earlier value, null or a previous token.
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                Log.i("token", "getTokenInBackground AsyncTask");
                InstanceID instanceID = InstanceID.getInstance(mContext);
                try {
                    token = instanceID.getToken(
                            Common.SENDER_ID,
                            "GCM",
                            null);
                    Log.i("token", "Token received");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        task.execute(new Object());
    }

    private void login() {
        // The alert does not block: login continues at once with an empty token, and the dialog
        // stays up for the user to close.
        if (token == null) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(getResources().getString(R.string.login_msg_noToken)).setCancelable(false)
                    .setNegativeButton(getResources().getString(R.string.OK), dialogClickListener)
                    .show();
            token = "";
        }
        Log.i("token", token.isEmpty() ? "No token" : "Token present");
        AppUnity.hideKeyboard(mContext, this.getCurrentFocus());
        // Both inputs are trimmed. The username is checked first, so only one error toast shows;
        // the request is sent only when both are non-empty.
        if (et_username.getText() != null && et_password.getText() != null) {
            final String username = et_username.getText().toString().trim();
            final String password = et_password.getText().toString().trim();

            if (username.isEmpty()) {
                Toast.makeText(mContext, getResources().getString(R.string.login_email_error), Toast.LENGTH_SHORT).show();
            } else if (password.isEmpty()) {
                Toast.makeText(mContext, getResources().getString(R.string.login_password_error), Toast.LENGTH_SHORT).show();
            } else {
                String platform = "A";
                // A non-cancelable, transparent progress dialog with a custom layout; every branch
                // of the callback, and the exception handler, closes it.
                dialog = ProgressDialog.show(this, null, null, true);

                dialog.setCancelable(false);
                dialog.setMessage(null);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setContentView(R.layout.progressdialog_trans);

                API_Resources.Login(aq, username, password, token, platform, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                        try {
                            // Get resCode from json
                            switch (jsonObject.getString("resCode")) {
                                case "200": {
                                    // Use SharePreference
                                    Map<String, Object> spMap = new HashMap<>();
                                    spMap.put("USERNAME", username);
                                    spMap.put("USERID", jsonObject.getJSONObject("resData").getString("userId"));
                                    spMap.put("PW_SESSION", jsonObject.getJSONObject("resData").getString("pw_session"));
                                    Log.v("pw_session", "Session received");
                                    spMap.put("TOKEN", token);
                                    // Appending "000" multiplies the interval by 1000 as text:
                                    // "30" is stored as "30000".
                                    spMap.put("APPINTERVAL", jsonObject.getJSONObject("resData").getString("appinterval") + "000");
                                    spMap.put("FIRSTOPEN", false);
                                    // Saved with the session so the next launch restores the
                                    // button and prefills the username.
                                    spMap.put("RememberMe", rememberButton.isChecked());
                                    spMap.put("NICKNAME", jsonObject.getJSONObject("resData").getString("nickname"));
                                    SPUtils.saveSpInfo(mContext, spMap);
                                    // Kept in a static field on Common so later screens can read
                                    // the mode without parsing the reply again.
                                    Common.Mode = jsonObject.getJSONObject("resData").getString("mode");
                                    redirectToMenu();
                                    dialog.cancel();
                                    break;
                                }
                                case "401": {
                                    Toast.makeText(mContext, getResources().getString(R.string.login_account_not_activated), Toast.LENGTH_SHORT).show();
                                    dialog.cancel();
                                    break;
                                }
                                case "403": {
                                    Toast.makeText(mContext, getResources().getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
                                    dialog.cancel();
                                    break;
                                }
                                case "500": {
                                    Toast.makeText(mContext, getResources().getString(R.string.login_fail_internal_server), Toast.LENGTH_SHORT).show();
                                    dialog.cancel();
                                    break;
                                }
                                default: {
                                    Toast.makeText(mContext, getResources().getString(R.string.login_fail_internal_server), Toast.LENGTH_SHORT).show();
                                    dialog.cancel();
                                    break;
                                }
                            }
                        } catch (final Exception e) {
                            ((LoginActivity) mContext).runOnUiThread(new Runnable() {
                                public void run() {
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
        // Opens the menu and then finishes, so Back does not return to the login form.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
