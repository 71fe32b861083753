/*
 * Shows a screen with a back button that closes it and a resend button that opens a
 * ResendEmailDialog, which can be dismissed by touching outside it.
 */
package hk.com.quavonex.netzhome.Activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.androidquery.AQuery;

import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.utils.ResendEmailDialog;

import java.util.Locale;

public class ResendEmailActivity extends LocalizationActivity {
    ImageView backBtn;
    AQuery aq;
    Button resendBtn;
    ResendEmailDialog resendEmailDialog;

    /**
     * Reapplies the language chosen through LocalizationActivity to the default Locale and base
     * resources on every resume, the same way the profile screen does.
     */
    @Override
    public void onResume() {
        super.onResume();
        Locale locale = getCurrentLanguage();
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resend_email);
        backBtn = (ImageView) findViewById(R.id.trouble_shoot_back_btn);
        resendBtn = (Button) findViewById(R.id.trouble_shoot_resend_btn);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        resendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap builds a new dialog and replaces the reference held in
                // resendEmailDialog. The activity is passed as its context.
                resendEmailDialog = new ResendEmailDialog(ResendEmailActivity.this, aq, new ResendEmailDialog.DialogInterface() {

                    @Override
                    public void onResend() {

                    }
                });
                // Lets a touch outside the dialog cancel it without resending.
                resendEmailDialog.setCanceledOnTouchOutside(true);
                resendEmailDialog.show();
            }
        });
    }
}
