/*
 * Asks for an email address and shares the devices named in deviceList with it through
 * API_Resources.shareDevice, along with the stored user id. The title uses one string when count
 * is above 1 and another otherwise. onClick ignores a confirm tap while the field is empty and
 * keeps the dialog open. Otherwise it sends the request and dismisses at once, so the reply is
 * handled on mContext after the dialog has closed. Only a 200 reply reaches the listener's
 * onShared.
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

public class ShareDeviceDialog extends Dialog implements
        android.view.View.OnClickListener {

    public DialogInterface dialogInterface;
    public Dialog d;
    public TextView share, cancel,title;
    public EditText shareEmail_editText;
    /**
     * Passed to shareDevice unchanged; its format is set by the caller.
     */
    public String deviceList;
    public interface DialogInterface {
        void onShared();
    }

    public AQuery aq;
    public Context mContext;
    /**
     * Used only to pick the title string.
     */
    int count;
    public ShareDeviceDialog(int _count,Context context, String _deviceList, AQuery _aq, DialogInterface _dialogInterface) {
        super(context);
        this.deviceList=_deviceList;
        this.mContext = context;
        this.dialogInterface = _dialogInterface;
        this.aq = _aq;
        this.count=_count;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_share_dialog);

        share = (TextView) findViewById(R.id.custom_share_dialog_btn_yes);
        cancel = (TextView) findViewById(R.id.custom_share_dialog_btn_no);
        title= (TextView) findViewById(R.id.txt_dia);

        // For example, count 3 gives deviceList_share_title_2, while both 0 and 1 give
        // deviceList_share_title.
        if(this.count>1){
            title.setText(R.string.deviceList_share_title_2);
        }else{
            title.setText(R.string.deviceList_share_title);
        }
        share.setOnClickListener(this);
        cancel.setOnClickListener(this);

        shareEmail_editText = (EditText) findViewById(R.id.custom_share_dialog_editText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.custom_share_dialog_btn_yes:
                // An empty field returns early below, which skips the final dismiss so the user
                // can still type an address. A field holding only spaces is not empty and is sent.
                if(!shareEmail_editText.getText().toString().isEmpty()) {
                    // Lower-cased before it is sent and before it is shown in the success toast.
                    final String shareEmail = shareEmail_editText.getText().toString().toLowerCase();
                    Log.v("shareToEmail", shareEmail);
                    API_Resources.shareDevice(aq, SPUtils.getString(mContext, "USERID"), this.deviceList, shareEmail, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                            try {
                                String resCode = jsonObject.getString("resCode");
                                // resCode is first mapped to an action code (200 to 0, 500 to 1,
                                // anything else to -1), and the second switch picks the reaction
                                // from that code.
                                int action = -1;
                                switch (resCode) {
                                    case "200":
                                        action = 0;
                                        break;
                                    case "500":
                                        action = 1;
                                        break;
                                    default:
                                        action = -1;
                                        break;
                                }
                                switch (action) {
                                    case 0:
                                        // The success string is a format pattern whose placeholder
                                        // receives the lower-cased address.
                                        Toast.makeText(mContext, String.format(mContext.getResources().getString(R.string.deviceList_share_success), shareEmail), Toast.LENGTH_LONG).show();
                                        dialogInterface.onShared();
                                        break;
                                    case 1:
                                        // A 500 reply shows no toast and does not notify the
                                        // listener.
                                        break;
                                    default:
                                        // Every resCode other than 200 and 500 is reported as the
                                        // user not being found.
                                        Toast.makeText(mContext, R.string.change_password_user_not_found, Toast.LENGTH_LONG).show();
                                        break;
                                }

                            } catch (Exception ex) {
                                // Reached when the body has no resCode or no reply came.
                                Toast.makeText(mContext, R.string.deviceList_share_fail, Toast.LENGTH_LONG).show();
                            }
                        }
                    }.progress(LoadingDialog.Create(mContext)));
                }else{

                    return;
                }
                break;
            case R.id.custom_share_dialog_btn_no:
                dismiss();
                break;
            default:
                break;
        }
        // Reached after the request is sent or after cancel; the empty-field case has already
        // returned.
        dismiss();
    }
}
