/*
 * Shows a yes/no dialog that logs the user out on the server when confirmed. The yes button sends
 * the stored user id and token with a loading indicator attached; on resCode "200" it clears every
 * notification, dismisses the dialog and then calls DialogInterface.onLogout so the caller can
 * leave the signed-in screens. Any other reply or a parse failure shows an error toast and leaves
 * the dialog open for another try.
 */
package hk.com.quavonex.netzhome.utils;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.Untils.LoadingDialog;
import hk.com.quavonex.netzhome.common.API_Resources;

import org.json.JSONObject;

public class LogoutDialog extends Dialog implements View.OnClickListener {
    public Context mContext;
    public Dialog d;
    public TextView yes, no, title;
    public AQuery aq;
    /**
     * Listener told only when the server confirms the logout.
     */
    public DialogInterface dialogInterface;

    public LogoutDialog(Context _context, AQuery _aq, DialogInterface _dialogInterface) {
        super(_context);
        this.mContext = _context;
        this.aq = _aq;
        this.dialogInterface = _dialogInterface;
    }

    /**
     * onLogout runs after the dialog has been dismissed, so the caller may safely finish or
     * replace its screen.
     */
    public interface DialogInterface {
        void onLogout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the delete dialog layout and its button ids, changing only the title text.
        setContentView(R.layout.custom_delete_dialog);
        yes = (TextView) findViewById(R.id.custom_delete_dialog_btn_yes);
        no = (TextView) findViewById(R.id.custom_delete_dialog_btn_no);
        title = (TextView) findViewById(R.id.custom_delete_dialog_title);
        // Each view is null-checked, so a layout lacking one of these ids does not break onCreate.
        if (title != null) {
            title.setText(R.string.profile_Logout_title);
        }
        if (yes != null) {
            yes.setOnClickListener(this);
        }
        if (no != null) {
            no.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.custom_delete_dialog_btn_yes:
                // The LoadingDialog passed to progress is shown by AQuery while the request runs.
                API_Resources.Logout(aq, SPUtils.getString(mContext, "USERID"),
                        SPUtils.getString(mContext, "TOKEN"), new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                                try {
                                    switch (jsonObject.getString("resCode")) {
                                        case "200":
                                            // Clears every notification this app has posted so
                                            // none stay visible after sign-out.
                                            NotificationManager mNotificationManager = (NotificationManager) mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                            if (mNotificationManager != null) {
                                                mNotificationManager.cancelAll();
                                            }
                                            // Dismisses before notifying the listener so the
                                            // dialog is already gone when the caller reacts.
                                            dismiss();
                                            dialogInterface.onLogout();
                                            break;
                                        // Any non-"200" code keeps the dialog open and the user
                                        // stays signed in on this side.
                                        default:
                                            Toast.makeText(mContext, R.string.logout_error_msg, Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                } catch (Exception e) {
                                    // A null response or one without resCode ends here with the
                                    // same error toast.
                                    Toast.makeText(mContext, R.string.logout_error_msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }.progress(LoadingDialog.Create(mContext)));
                break;
            case R.id.custom_delete_dialog_btn_no:
                dismiss();
                break;
            default:

                break;
        }
    }
}
