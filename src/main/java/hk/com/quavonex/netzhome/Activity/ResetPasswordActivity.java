/*
 * Lets a user ask for a password reset by email. The reset button hides the keyboard and checks
 * the typed address. If the address passes, it is sent through API_Resources.resetUserPassword,
 * and the server's resCode is reported as a toast. A 200 reply closes the screen by clicking the
 * back button in code, which finishes the activity. The trouble link opens ResendEmailActivity,
 * and when the screen is started with an "Activity" extra of "Menu" it is relabelled as change
 * password.
 */
package hk.com.quavonex.netzhome.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.common.API_Resources;
import hk.com.quavonex.netzhome.common.StringUtils;
import hk.com.quavonex.netzhome.utils.ValidateUtils;

import java.util.Locale;

import org.json.JSONObject;

public class ResetPasswordActivity extends LocalizationActivity {
    private EditText tfEmail;
    private ImageView backBtn;
    private Button resetBtn;
    /**
     * Title text, relabelled together with resetBtn when the screen is opened from the menu.
     */
    private TextView textView;
    private TextView troubleText;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        tfEmail = (EditText) findViewById(R.id.tfResetEmail);
        backBtn = (ImageView) findViewById(R.id.resetBackBtn);
        resetBtn = (Button) findViewById(R.id.forgot_password_resetBtn);
        textView = (TextView) findViewById(R.id.forgot_password_text);
        troubleText = (TextView)findViewById(R.id.reset_password_troubleText);
        // Opens ResendEmailActivity on top, and this screen stays in the back stack beneath it.
        troubleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ResetPasswordActivity.this, ResendEmailActivity.class);
                startActivity(intent);
            }
        });
        resetBtn.setOnClickListener(reset);
        backBtn.setOnClickListener(back);

        // Without an "Activity" extra, getStringExtra gives null, the comparison throws, and the
        // catch keeps the layout's default reset labels. Only "Menu", in any letter case, switches
        // both the button and the title to change password.
        try{
            if(getIntent().getStringExtra("Activity").equalsIgnoreCase("Menu")){

                resetBtn.setText(R.string.changePassword);
                textView.setText(R.string.changePassword);
            }
        } catch (Exception e){

        }

    }
    @Override
    public void onResume() {
        super.onResume();
       // On each resume, makes the chosen language the JVM default locale and writes it into the
       // base context's resource configuration, so strings loaded afterwards use it, then paints
       // the window background with the accent colour.
       Locale locale = getCurrentLanguage();
     Locale.setDefault(locale);
      Configuration config = new Configuration();
       config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.accent));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shared by the back arrow and by a successful reset, which triggers it through performClick.
     */
    private View.OnClickListener back = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ResetPasswordActivity.this.finish();
        }
    };

    private View.OnClickListener reset = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the soft keyboard attached to the email field before the input is checked.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(tfEmail.getWindowToken(), 0);
            String username = tfEmail.getText().toString();
            // Both checks must pass. An empty field, or one that ValidateUtils rejects as an
            // email, skips the request and shows the short login_email_error toast instead.
            if (!StringUtils.isEmpty( username ) && ValidateUtils.isEmailValid( username )) {
                API_Resources.resetUserPassword(new AQuery(getApplicationContext()), username, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        super.callback( url, json, status );
                        // Logs the raw reply, and String.valueOf turns a missing reply into the
                        // text null instead of throwing.
                        Log.d("resetUserPassword", String.valueOf(json));
                        try {
                            String resCode = json.getString("resCode");
                            // Only these four codes show a message, and any other resCode shows
                            // nothing. If resCode is missing or no reply came (json is null), the
                            // lookup throws and the generic failure toast is shown.
                            switch ( resCode ) {
                                case "200": {
                                    Toast.makeText( getApplicationContext(),R.string.resetPassword_body, Toast.LENGTH_LONG ).show();
                                    // Goes through the back listener, so the activity finishes
                                    // after showing the long success toast.
                                    backBtn.performClick();
                                }break;
                                case "500": {
                                    Toast.makeText( getApplicationContext(), R.string.login_fail_internal_server, Toast.LENGTH_LONG ).show();
                                }break;
                                case "403": {
                                    Toast.makeText( ResetPasswordActivity.this, R.string.change_password_user_not_found, Toast.LENGTH_LONG ).show();
                                }break;
                                case "429": {
                                    Toast.makeText( ResetPasswordActivity.this, R.string.reset_password_duplicate, Toast.LENGTH_LONG ).show();
                                }break;
                            }
                        } catch ( Exception e ) {
                            e.printStackTrace();
                            Toast.makeText( getApplicationContext(), R.string.change_password_fail, Toast.LENGTH_LONG ).show();
                        }
                    }
                }.progress( this ));
            } else {
                Toast.makeText( getApplicationContext(), R.string.login_email_error, Toast.LENGTH_SHORT).show();
            }
        }
    };
}
