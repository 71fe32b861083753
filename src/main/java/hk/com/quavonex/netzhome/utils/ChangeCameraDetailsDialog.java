/*
 * Confirmation and input dialog for one camera, identified by its sid, whose behaviour is fixed by
 * the DialogMode passed at construction. onCreate sets the title, the extra text view and the
 * visibility of the text field for that mode. A tap on the confirm view shows a progress dialog
 * and starts the mode's work. That work is a call on ITHKDeviceManager, an HTTP request through
 * API_Resources and AQuery, or an HTTP request followed by an ITHKDeviceManager call. Listeners
 * and callbacks then report to dialogInterface.onFinish and dismiss, and the dismiss override also
 * closes the progress dialog. setDeleteUserId and setDeviceId must be called before confirming in
 * deleteSubAccount and deleteCamera modes.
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
import com.solrinor.camera.control.ITHKDeviceManager;
import com.solrinor.camera.control.ITHKStatusListener;
import com.solrinor.camera.control.ITHKUserAccountManager;

import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.common.API_Resources;

import org.json.JSONObject;

public class ChangeCameraDetailsDialog extends Dialog implements android.view.View.OnClickListener {

    public Dialog d;
    /**
     * Extra message view, made visible only in formatSDCard and deleteCamera modes.
     */
    public TextView text;
    public TextView title;
    public TextView ok, cancel;
    /**
     * Set by the caller before the dialog is shown. onCreate copies it into rename_editText once,
     * so changing it afterwards does not change the field.
     */
    public String deviceName;
    public EditText rename_editText;
    ITHKUserAccountManager ithkUserAccountManager;
    /**
     * Re-created at the start of every confirm tap. The deleteSubAccount branch uses that
     * instance, while the other SDK branches replace it with one of their own.
     */
    ITHKDeviceManager ithkDeviceManager;
    /**
     * Replaced by showProgressDialog on each confirm tap, so the dismiss override closes only the
     * one made last.
     */
    MyProgressDialog progressDialog;
    /**
     * Receives a mode's outcome: the trimmed field text in most modes, and deviceId in
     * deleteCamera mode.
     */
    public DialogInterface dialogInterface;
    /**
     * deleteUserId is the sub-account removed in deleteSubAccount mode. deviceId is the server
     * device id deleted in deleteCamera mode and returned through onFinish.
     */
    String deleteUserId, deviceId;

    /**
     * Camera sid. It is the key for DeviceManager lookups and the target of every
     * ITHKDeviceManager call.
     */
    public String sid;
    public Context mContext;
    /**
     * Built once from the constructor context and passed to every API_Resources request.
     */
    AQuery aq;
    public DialogMode dialogMode;

    /**
     * Shows a spinner with an empty title. An outside touch cannot close it, but back can. It runs
     * before any mode work, so every exit path must close it again.
     */
    private void showProgressDialog() {
        progressDialog = new MyProgressDialog(mContext);
        progressDialog.show();
        progressDialog.setProgressBarVisibility(View.VISIBLE);
        progressDialog.changeDialogTitle("");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
    }

    /**
     * Fixed for the dialog's lifetime. It chooses both the view setup in onCreate and the action
     * run in onClick.
     */
    public enum DialogMode {
        changeDeviceName, changeDeviceRemarks, addDeviceSubAccount,
        deleteSubAccount, formatSDCard, deleteCamera
    }


    /**
     * In every branch that calls both, onFinish is called before dismiss, so the host gets the
     * result while the dialog is still up.
     */
    public interface DialogInterface {
        void onFinish(String result);
    }

    /**
     * Stores the arguments only. The view fields stay null until onCreate runs when the dialog is
     * shown.
     */
    public ChangeCameraDetailsDialog(Context context, String _sid, DialogMode _dialogMode, DialogInterface _dialogInterface) {
        super(context);
        mContext = context;
        aq = new AQuery(mContext);
        dialogInterface = _dialogInterface;
        dialogMode = _dialogMode;
        sid = _sid;
    }

    /**
     * Needed in deleteSubAccount mode, where it is sent to the server and then to the SDK delete.
     * It stays null if never set.
     */
    public void setDeleteUserId (String _userId) {
        deleteUserId = _userId;
    }

    /**
     * Needed in deleteCamera mode. It is the device id sent to the server and the value handed to
     * onFinish on success.
     */
    public void setDeviceId (String _deviceId) {
        deviceId = _deviceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws once content
        // is already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_rename_dialog);
        ok = (TextView) findViewById(R.id.custom_rename_dialog_btn_yes);
        cancel = (TextView) findViewById(R.id.custom_rename_dialog_btn_no);
        rename_editText = (EditText) findViewById(R.id.custom_rename_dialog_editText);
        title = (TextView) findViewById(R.id.txt_dia);
        text = (TextView) findViewById(R.id.custom_rename_dialog_txt);

        // The confirmation-only modes (deleteSubAccount, formatSDCard, deleteCamera) hide the text
        // field. formatSDCard and deleteCamera also reveal the extra text view, and only
        // formatSDCard relabels the confirm view.
        switch (dialogMode) {
            case changeDeviceName:
                title.setText(R.string.rename_device);
                break;
            case changeDeviceRemarks:
                title.setText(R.string.camera_details_change_remark);
                break;
            case addDeviceSubAccount:
                title.setText(R.string.camera_sub_account_add_account_title);
                break;
            case deleteSubAccount:
                title.setText(R.string.camera_sub_account_delete_account_title);
                rename_editText.setVisibility(View.GONE);
                break;
            case formatSDCard:
                text.setVisibility(View.VISIBLE);
                ok.setText(R.string.format);
                title.setText(R.string.format_sd_card);
                text.setText(R.string.format_sd_card_hint);
                rename_editText.setVisibility(View.GONE);
                break;
            case deleteCamera:
                text.setVisibility(View.VISIBLE);
                title.setText(R.string.delete_dialog_title_room);
                rename_editText.setVisibility(View.GONE);
                break;
            default:
                title.setText(R.string.rename_device);
        }
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
        rename_editText.setText(deviceName);
    }

    @Override
    public void onClick(View v) {

        // Only the confirm view starts work. The cancel view, and any other id, just close the
        // dialog.
        switch (v.getId()) {
            case R.id.custom_rename_dialog_btn_yes:
                // The progress dialog appears before validation, so the invalid-name and
                // empty-input exits below close it directly, while the others close it through
                // dismiss.
                showProgressDialog();
                ithkDeviceManager = new ITHKDeviceManager(mContext);
                // Trimmed once and captured by the callbacks below. In the confirmation-only modes
                // the field is hidden, but its text (the deviceName copy) is still read and passed
                // to onFinish.
                final String inputText = rename_editText.getText().toString().trim();
                switch (dialogMode) {
                    case changeDeviceName:
                        // A name must have 1 to 20 characters after trimming. For example, "  Den
                        // " becomes "Den" (3 characters) and is sent, while 21 characters or a
                        // blank entry set an error on the field.
                        if (!inputText.isEmpty() && inputText.length() <= 20) {
                            Log.v("USERID", SPUtils.getString(mContext,"USERID"));
                            Log.v("DeviceId",DeviceManager.getSharedManager().getDeviceIdByCameraSid(sid));
                            // The server device id is looked up from the sid through
                            // DeviceManager. In this mode the new title goes to the server only,
                            // with no SDK call.
                            API_Resources.updateDeviceTitle(aq, SPUtils.getString(mContext,"USERID"), DeviceManager.getSharedManager().getDeviceIdByCameraSid(sid), inputText, new AjaxCallback<JSONObject>(){
                                @Override
                                public void callback(String url, JSONObject object, AjaxStatus status) {
                                    super.callback(url, object, status);
                                    try {

                                        Log.v("changeName", object.toString());

                                        // getString throws if the reply has no resCode, which
                                        // lands in the catch with the failure toast.
                                        String resCode = object.getString("resCode");

                                        // resCode is compared as a string. Every code closes the
                                        // dialog, but only "200" calls onFinish; codes not listed,
                                        // and no reply, show the generic failure toast.
                                        switch (resCode) {
                                            case "200" :
                                                dialogInterface.onFinish(inputText);
                                                dismiss();
                                                break;
                                            case "403" :
                                                dismiss();
                                                android.widget.Toast.makeText(mContext, R.string.camera_device_not_found, android.widget.Toast.LENGTH_LONG).show();
                                                break;
                                            case "422" :
                                                dismiss();
                                                android.widget.Toast.makeText(mContext, R.string.camera_sub_account_timeout, android.widget.Toast.LENGTH_LONG).show();
                                                break;
                                            case "500" :
                                                dismiss();
                                                android.widget.Toast.makeText(mContext, R.string.camera_server_error, android.widget.Toast.LENGTH_LONG).show();
                                                break;
                                            default:
                                                android.widget.Toast.makeText(mContext, R.string.setFail, android.widget.Toast.LENGTH_LONG).show();
                                                dismiss();
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        android.widget.Toast.makeText(mContext, R.string.setFail, android.widget.Toast.LENGTH_LONG).show();
                                        dismiss();
                                    }
                                }
                            });
                        } else {
                            // Invalid input leaves this dialog open for correction, so only the
                            // progress dialog is closed.
                            rename_editText.setError(mContext.getResources().getText(R.string.device_name_invalid));
                            progressDialog.dismiss();
                        }
                        break;
                    case changeDeviceRemarks:
                        // Remarks change through the SDK alone. Status 0 reports the trimmed text
                        // to the host, any other status shows the failure toast, and both then
                        // close the dialog.
                        ithkDeviceManager = new ITHKDeviceManager(mContext);
                        ithkDeviceManager.changeDeviceRemarkForSid(sid, inputText);
                        ithkDeviceManager.setChangeDevRemarkListener(new ITHKStatusListener() {
                            @Override
                            public void ithkStatus(int status) {
                                switch (status) {
                                    case 0:
                                        dialogInterface.onFinish(inputText);
                                        dismiss();
                                        break;
                                    default:
                                        Toast.makeText(mContext, R.string.setFail, android.widget.Toast.LENGTH_SHORT).show();
                                        dismiss();
                                        break;
                                }
                            }
                        });
                        break;
                    case addDeviceSubAccount:
                        // Empty input only closes the progress dialog, leaving this dialog open
                        // for another try.
                        if (inputText.isEmpty()) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            return;
                        }

                        // Check Device Id exists or not
                        if (DeviceManager.getSharedManager().getUserDeviceIdByCameraSid(sid) == null) {
                            // With no user device id for this sid, a device-list refresh is
                            // requested and the dialog closes without a message or onFinish.
                            DeviceManager.getSharedManager().updateDeviceList();
                            dismiss();
                            return;
                        }

                        // The target account is lower-cased for both the server request and the
                        // later SDK call. onFinish still receives the text as typed.
                        API_Resources.shareCameraWithTarget(aq, SPUtils.getString(mContext,"USERID"),
                                inputText.toLowerCase(), DeviceManager.getSharedManager().getUserDeviceIdByCameraSid(sid),
                                new AjaxCallback<JSONObject>(){

                            @Override
                            public void callback(String url, JSONObject object, AjaxStatus status) {
                                super.callback(url, object, status);
                                try {

                                    Log.v("shareSubAccount", object.toString());
                                    String resCode = object.getString("resCode");
                                    int code;

                                    // Server resCodes are mapped to local codes: 200 becomes 0,
                                    // 403 becomes 1 and 500 becomes 2; any other code (-1) is
                                    // handled as 2.
                                    switch (resCode) {
                                        case "200":
                                            code = 0;
                                            break;
                                        case "403":
                                            code = 1;
                                            break;
                                        case "500":
                                            code = 2;
                                            break;
                                        default:
                                            code = -1;
                                            break;
                                    }

                                    // Only local code 0 goes on to add the sub-account through the
                                    // SDK. The failure codes still call onFinish before showing
                                    // their toast and closing.
                                    switch (code) {
                                        case 0 :

                                            ithkDeviceManager = new ITHKDeviceManager(mContext);
                                            ithkDeviceManager.addSubAccountForSid(inputText.toLowerCase(), sid);
                                            ithkDeviceManager.setAddSubAccountListListener(new ITHKStatusListener() {

                                                @Override
                                                public void ithkStatus(int status) {

                                                    // SDK statuses 0, 6, 8, 9 and -1 all call onFinish,
                                                    // and 6, 9 and -1 also show a toast. Any other
                                                    // status closes the dialog without telling the host.
                                                    switch (status) {
                                                        case 0:
                                                            dialogInterface.onFinish(inputText);
                                                            dismiss();
                                                            break;
                                                        case 6:
                                                            dialogInterface.onFinish(inputText);
                                                            android.widget.Toast.makeText(mContext, R.string.camera_sub_account_user_not_found, android.widget.Toast.LENGTH_SHORT).show();
                                                            dismiss();
                                                            break;
                                                        case 8:
                                                            dialogInterface.onFinish(inputText);
                                                            dismiss();
                                                            break;
                                                        case 9:
                                                            dialogInterface.onFinish(inputText);
                                                            android.widget.Toast.makeText(mContext, R.string.camera_sub_account_user_duplicate, android.widget.Toast.LENGTH_SHORT).show();
                                                            dismiss();
                                                            break;
                                                        case -1:
                                                            dialogInterface.onFinish(inputText);
                                                            Toast.makeText(mContext, R.string.camera_timeout, android.widget.Toast.LENGTH_SHORT).show();
                                                            dismiss();
                                                            break;
                                                        default:
                                                            dismiss();
                                                            break;
                                                    }
                                                }
                                            });
                                            break;
                                        // Server code 403 is shown as the user-not-found message
                                        // for the typed account.
                                        case 1 :
                                            dialogInterface.onFinish(inputText);
                                            android.widget.Toast.makeText(mContext, R.string.change_password_user_not_found, android.widget.Toast.LENGTH_SHORT).show();
                                            dismiss();
                                            break;
                                        case 2 :
                                        default :
                                            dialogInterface.onFinish(inputText);
                                            android.widget.Toast.makeText(mContext, R.string.camera_server_error, android.widget.Toast.LENGTH_SHORT).show();
                                            dismiss();
                                            break;
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    android.widget.Toast.makeText(mContext, R.string.camera_server_error, android.widget.Toast.LENGTH_SHORT).show();
                                    dismiss();
                                }
                            }
                        });
                        break;
                    case deleteSubAccount:
                        // Check Device Id exists or not
                        if (DeviceManager.getSharedManager().getUserDeviceIdByCameraSid(sid) == null) {
                            Toast.makeText(mContext, R.string.camera_server_error, Toast.LENGTH_LONG).show();
                            DeviceManager.getSharedManager().updateDeviceList();
                            dismiss();
                            return;
                        }

                        // The sub-account to remove comes from setDeleteUserId and is passed as
                        // null if that was never called.
                        API_Resources.deleteCameraWithTarget(aq, SPUtils.getString(mContext,"USERID"),
                                deleteUserId, DeviceManager.getSharedManager().getUserDeviceIdByCameraSid(sid),
                                new AjaxCallback<JSONObject>(){

                            @Override
                            public void callback(String url, JSONObject object, AjaxStatus status) {
                                super.callback(url, object, status);
                                try {

                                    Log.v("deleteSubAccount", object.toString());
                                    String resCode = object.getString("resCode");
                                    int code;

                                    // Mapped as in addDeviceSubAccount. Here codes 1, 2 and the
                                    // default all end with the same server error toast and no
                                    // onFinish.
                                    switch (resCode) {
                                        case "200":
                                            code = 0;
                                            break;
                                        case "403":
                                            code = 1;
                                            break;
                                        case "500":
                                            code = 2;
                                            break;
                                        default:
                                            code = -1;
                                            break;
                                    }

                                    switch (code) {
                                        case 0 :
                                            // Runs on the ITHKDeviceManager created at the top of
                                            // onClick, since this branch makes no instance of its
                                            // own.
                                            ithkDeviceManager.deleteSubAccountForSid(deleteUserId, sid);
                                            ithkDeviceManager.setdeleteSubAccountListListener(new ITHKStatusListener() {
                                                @Override
                                                public void ithkStatus(int status) {
                                                    // Only status 0 calls onFinish, passing the hidden
                                                    // field's text. Status -1 adds a timeout toast, and
                                                    // every other status closes silently.
                                                    switch (status) {
                                                        case 0:
                                                            dialogInterface.onFinish(inputText);
                                                            dismiss();
                                                            break;
                                                        case -1:
                                                            Toast.makeText(mContext, R.string.camera_timeout, Toast.LENGTH_SHORT).show();
                                                            dismiss();
                                                            break;
                                                        case 1:
                                                            dismiss();
                                                            break;
                                                        case 2:
                                                        default:
                                                            dismiss();
                                                            break;
                                                    }
                                                }
                                            });
                                            break;
                                        case 1 :
                                            Toast.makeText(mContext, R.string.camera_server_error, Toast.LENGTH_SHORT).show();
                                            dismiss();
                                            break;
                                        case 2 :
                                        default :
                                            Toast.makeText(mContext, R.string.camera_server_error, Toast.LENGTH_SHORT).show();
                                            dismiss();
                                            break;
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(mContext, R.string.camera_server_error, Toast.LENGTH_SHORT).show();
                                    dismiss();
                                }
                            }
                        });
                        break;
                    case formatSDCard:
                        ithkDeviceManager = new ITHKDeviceManager(mContext);
                        // The listener is registered before the format request is sent. Status 0
                        // reports to the host with a success toast, and any other status shows the
                        // failure toast.
                        ithkDeviceManager.setSetSdCardFormatListener(new ITHKStatusListener() {
                            @Override
                            public void ithkStatus(int status) {
                                switch (status) {
                                    case 0:
                                        dialogInterface.onFinish(inputText);
                                        Toast.makeText(mContext, R.string.format_sd_card_success, android.widget.Toast.LENGTH_SHORT).show();
                                        dismiss();
                                        break;
                                    default:
                                        dismiss();
                                        Toast.makeText(mContext, R.string.format_sd_card_fail, android.widget.Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        });
                        ithkDeviceManager.setSdCardFormat(sid);
                        break;
                    case deleteCamera:

                        ithkDeviceManager = new ITHKDeviceManager(mContext);
                        // This listener closes only the progress dialog, not this one. Status 0
                        // passes deviceId to onFinish, 5 and -1 show toasts, and other statuses
                        // show nothing.
                        ithkDeviceManager.setDeleteDeviceListener(new ITHKStatusListener() {
                            @Override
                            public void ithkStatus(int status) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                if (status == 0) {
                                    dialogInterface.onFinish(deviceId);
                                } else if (status == 5) {
                                    Toast.makeText(mContext, R.string.camera_device_not_found, Toast.LENGTH_SHORT).show();
                                } else if (status == -1) {
                                    Toast.makeText(mContext, R.string.camera_timeout, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        // The server delete runs first, with a null target user and the deviceId
                        // from setDeviceId. The SDK delete for the sid follows only if the server
                        // answers "200".
                        API_Resources.deleteCameraWithTarget(aq, SPUtils.getString(mContext,"USERID"),
                                null, deviceId,
                                new AjaxCallback<JSONObject>(){

                            @Override
                            public void callback(String url, JSONObject object, AjaxStatus status) {
                                super.callback(url, object, status);
                                try {

                                    // The SDK delete for the sid is started only on "200"; any
                                    // other resCode, or no reply, closes the dialog with the
                                    // server error toast.
                                    switch (object.getString("resCode")) {
                                        case "200":
                                            ithkDeviceManager.deleteDeviceForSid(sid);
                                            break;
                                        default:
                                            Toast.makeText(mContext, R.string.camera_server_error, Toast.LENGTH_SHORT).show();
                                            dismiss();
                                            break;
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(mContext, R.string.camera_server_error, Toast.LENGTH_SHORT).show();
                                    dismiss();
                                }
                            }
                        });
                        break;
                }
                break;
            // Cancel closes without calling onFinish, so the host receives nothing.
            case R.id.custom_rename_dialog_btn_no :
                dismiss();
                break;
            default:
                dismiss();
                break;
        }
    }

    /**
     * Each close, whether from cancel, a callback or an early exit, also closes the progress
     * dialog from the last confirm tap. progressDialog is null only if confirm was never tapped.
     */
    @Override
    public void dismiss() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.dismiss();
    }
}
