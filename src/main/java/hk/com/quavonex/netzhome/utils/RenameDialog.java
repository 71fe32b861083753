/*
 * Shows a dialog with a text field, prefilled with the current name, for renaming a room, scene or
 * device. On confirm it checks that the new name has between 1 and 20 characters, sends the update
 * request chosen by RenameAPIType and dismisses the dialog at once without waiting for the reply.
 * When the reply has resCode "200", DialogInterface.onRename receives the new name; otherwise a
 * toast reports the failure. HomeName sends no request and only closes the dialog.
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

public class RenameDialog extends Dialog implements View.OnClickListener {
    public Context mContext;
    public Dialog d;
    /**
     * Text the edit field starts with.
     */
    public String originalName;
    public TextView rename, title, cancel;
    public EditText rename_editText;
    public AQuery aq;
    /**
     * targetId is the item renamed by every request; placeGroupId is read only by the RoomName
     * request.
     */
    public String targetId,placeGroupId;
    public DialogInterface dialogInterface;
    /**
     * Chooses both the title set in onCreate and the request sent in onClick.
     */
    RenameAPIType renameAPIType;
    int count;

    /**
     * Stores all inputs; views are looked up later in onCreate, so nothing here touches the
     * layout.
     */
    public RenameDialog(Context _context, AQuery _aq, String _originalName, String _targetId, String _placeGroupId, RenameAPIType _renameAPIType, DialogInterface _dialogInterface) {
        super(_context);
        this.mContext = _context;
        this.dialogInterface = _dialogInterface;
        this.aq = _aq;
        this.targetId = _targetId;
        this.placeGroupId = _placeGroupId;
        this.originalName = _originalName;
        this.renameAPIType = _renameAPIType;


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_rename_dialog);
        rename = (TextView) findViewById(R.id.custom_rename_dialog_btn_yes);
        cancel = (TextView) findViewById(R.id.custom_rename_dialog_btn_no);
        title = (TextView) findViewById(R.id.txt_dia);
        // The buttons are used without null checks, so the layout must contain both ids.
        rename.setOnClickListener(this);
        cancel.setOnClickListener(this);
        rename_editText = (EditText) findViewById(R.id.custom_rename_dialog_editText);
        // Prefilling lets the user edit the existing name instead of retyping it.
        rename_editText.setText(originalName);
        switch (renameAPIType) {
            case RoomName:
                title.setText(R.string.room_detail_change_name);
                break;
            // HomeName leaves whatever title the layout defines.
            case HomeName:

                break;
            case SceneName:
                title.setText(R.string.scene_setting_change_name);
                break;
            case NexusDeviceName:
                title.setText(R.string.rename_device);
                break;
        }

    }
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.custom_rename_dialog_btn_yes:
                // Read at click time, so it holds whatever the user typed, untrimmed.
                final String targetName = rename_editText.getText().toString();
                // Length counts characters as typed, so "" fails, a 21-character name fails, and a
                // name of three spaces passes.
                if (!targetName.isEmpty()&&targetName.length() <= 20) {
                    Log.v("deviceName", targetName);
                    switch (renameAPIType) {

                        // Renames a room inside the group given by placeGroupId.
                        case RoomName:
                            // The three nulls after the name leave the room's other fields out of
                            // the update.
                            API_Resources.updatePlaceGroupRoom(aq, SPUtils.getString(mContext, "USERID"), placeGroupId, targetId, targetName, null,null,null, new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                                    super.callback(url, jsonObject, status);
                                    try {
                                        // Only "200" reports the new name to the caller; the
                                        // dialog is already closed by then.
                                        if (jsonObject.getString("resCode").equals("200")) {
                                            dialogInterface.onRename(targetName);
                                        } else {
                                            Toast.makeText(mContext, R.string.rename_device_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        // Shows the exception text itself, for example from a null
                                        // response or a missing resCode.
                                        Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }.progress(LoadingDialog.Create(mContext)));
                            // Dismisses right after sending, so the result reaches the user only
                            // through the loading dialog, the toast or the listener.
                            dismiss();
                            break;
                        // HomeName sends no request and never calls onRename.
                        case HomeName:
                            dismiss();
                            break;
                        case SceneName:
                            // No loading dialog is attached here, unlike the room and device
                            // renames.
                            API_Resources.updateScene(aq, SPUtils.getString(mContext, "USERID"), targetId, targetName, null, new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                                    super.callback(url, jsonObject, status);
                                    try {
                                        if (jsonObject.getString("resCode").equals("200")) {
                                            dialogInterface.onRename(targetName);
                                        } else {
                                            Toast.makeText(mContext, R.string.rename_device_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            dismiss();
                            break;
                        // This case has no break, so after sending it falls into default, which
                        // dismisses the dialog.
                        case NexusDeviceName:
                            API_Resources.updateDeviceTitle(aq, SPUtils.getString(mContext, "USERID"), targetId, targetName, new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url, JSONObject jsonObject, AjaxStatus status) {

                                    try {
                                        if (jsonObject.getString("resCode").equals("200")) {
                                            dialogInterface.onRename(targetName);
                                        } else {
                                            Toast.makeText(mContext, R.string.rename_device_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }.progress(LoadingDialog.Create(mContext)));
                        // Reached by NexusDeviceName falling through, and by any type without its
                        // own case.
                        default:
                            dismiss();
                            break;
                    }

                } else {
                    // An invalid name marks the field with an error and keeps the dialog open.
                    rename_editText.setError(mContext.getResources().getText(R.string.device_name_invalid));
                }
                break;

            case R.id.custom_rename_dialog_btn_no:
                dismiss();
                break;
            // Any other clicked view also closes the dialog.
            default:
                dismiss();
                break;
        }
    }

    /**
     * Receives the validated name only after the server answers "200".
     */
    public interface DialogInterface {
        void onRename(String newName);
    }

    /**
     * Kinds of rename; HomeName sends no request and only closes the dialog.
     */
    public enum RenameAPIType {
        NexusDeviceName,
        RoomName,
        HomeName,
        SceneName
    }
}
