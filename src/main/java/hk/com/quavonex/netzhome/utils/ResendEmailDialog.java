/*
 * Shows a prompt for an email address and, on confirm, asks the server through
 * API_Resources.resendActivationEmail to resend an activation email. onCreate must run first,
 * since it binds the buttons and the edit field that onClick reads and builds the AQuery used for
 * the request. onClick sends the request and then dismisses the dialog at once, so the reply is
 * handled after the dialog has closed. The callback shows a toast chosen by resCode on mContext
 * and then notifies the listener through onResend.
 */
package hk.com.quavonex.netzhome.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.Untils.LoadingDialog;
import hk.com.quavonex.netzhome.common.API_Resources;

import org.json.JSONObject;

public class ResendEmailDialog extends Dialog implements
        android.view.View.OnClickListener {

    public DialogInterface dialogInterface;
    public Dialog d;
    public TextView resend, cancel,title;
    public EditText resend_email_edit;

    public interface DialogInterface {
        void onResend();
    }

    public AQuery aq;
    public Context mContext;

    /**
     * The AQuery passed here is kept only until onCreate, which replaces it with one built on
     * mContext.
     */
    public ResendEmailDialog(Context context, AQuery _aq, DialogInterface _dialogInterface) {
        super(context);
        this.mContext = context;
        this.dialogInterface = _dialogInterface;
        this.aq = _aq;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_resend_dialog);

        resend = (TextView) findViewById(R.id.custom_resend_dialog_btn_yes);
        cancel = (TextView) findViewById(R.id.custom_resend_dialog_btn_no);
        title=(TextView) findViewById(R.id.txt_dia);
        title.setText(R.string.trouble_shoot_resend);
        resend.setOnClickListener(this);
        cancel.setOnClickListener(this);

        resend_email_edit = (EditText) findViewById(R.id.custom_resend_dialog_editText);

        // Replaces the AQuery given to the constructor; every request from onClick goes through
        // this one.
        aq = new AQuery(mContext);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.custom_resend_dialog_btn_yes:

                // The address is sent exactly as typed, with no trimming, lower-casing or empty
                // check here.
                String email = this.resend_email_edit.getText().toString();
                // The loading dialog passed to progress is shown while the request runs. The
                // toasts use mContext rather than this dialog, so they still appear after the
                // dismiss at the end of onClick.
                API_Resources.resendActivationEmail(this.aq, email, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                        try {
                            Log.v("resend", jsonObject.toString());
                            // resCode is compared as a string: "200" gives the success toast,
                            // "401" the invalid-address toast, and any other value the generic
                            // failure toast.
                            String resCode = jsonObject.getString("resCode");
                            switch (resCode) {
                                case "200":
                                    Toast.makeText(mContext, R.string.trouble_shoot_resend_success, Toast.LENGTH_LONG).show();
                                    break;
                                case "401":
                                    Toast.makeText(mContext, R.string.trouble_shoot_resend_invalid, Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    Toast.makeText(mContext, R.string.trouble_shoot_resend_fail_msg, Toast.LENGTH_LONG).show();
                                    break;
                            }
                            // Runs for every resCode, failures included; it is skipped only when
                            // the body has no resCode or no reply came.
                            dialogInterface.onResend();
                        } catch (Exception ex) {

                        }
                    }
                }.progress(LoadingDialog.Create(mContext)));
                break;
            case R.id.custom_resend_dialog_btn_no:
                dismiss();
                break;
            default:
                break;
        }
        // Runs for every button, so the confirm path closes the dialog while its request is still
        // pending.
        dismiss();
    }
}
