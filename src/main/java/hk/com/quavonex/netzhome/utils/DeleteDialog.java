/*
 * Shows a yes/no confirmation dialog for deleting devices, scenes, scene actions, room groups or
 * rooms, and sends the matching delete request when the user confirms. The constructor chosen
 * fills either a single id, a list of scenes or a list of device ids, and delete_type decides both
 * the title built in onCreate and the API call made in onClick. The optional setters setRoomIds
 * and setSceneId supply extra ids that the PlaceGroupRoom and SceneAction requests read, so they
 * must be called before the yes button is tapped. The caller hears about a deletion only through
 * DialogInterface.onDelete, which runs only when the server answers with resCode "200".
 */
package hk.com.quavonex.netzhome.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import hk.com.quavonex.netzhome.Model.Scene;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.common.API_Resources;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A delete confirmation dialog that both chooses its own title and performs the server request
 * itself, closing itself once a reply with a resCode arrives.
 */
@SuppressWarnings("Convert2Diamond")
public class DeleteDialog extends Dialog implements View.OnClickListener  {
    /**
     * Context used for string resources, for reading the stored "USERID" through SPUtils, and for
     * every toast.
     */
    public Context mContext;
    public Dialog d;
    /**
     * Selects the title text in onCreate and the request sent in onClick, so it must match the
     * constructor that was used.
     */
    public DELETE_TYPE delete_type;
    public TextView yes, no, title;
    /**
     * Single target id, set only by the first constructor; the SceneAction, PlaceGroup,
     * DeviceFromRoom, Device and PlaceGroupRoom requests read it.
     */
    public String Id;
    private String name;
    public AQuery aq;
    /**
     * Listener told about a successful deletion; it is never told about failures or about the no
     * button.
     */
    public DialogInterface dialogInterface;
    /**
     * Device ids for Sensors, Sockets and Lights, set only by the list constructor; the titles for
     * those types read its size.
     */
    private ArrayList<String> devices;
    /**
     * Scenes sent as a whole list by the Scenes request; only the scene-list constructor sets it.
     */
    private ArrayList<Scene> scenes;
    /**
     * Room ids for the PlaceGroupRoom request; it stays null until setRoomIds is called.
     */
    private ArrayList<String> roomIds;
    /**
     * Scene id that the SceneAction request sends alongside Id; it stays null until setSceneId is
     * called.
     */
    private String sceneId;

    /**
     * Constructor for types that delete one item by id; devices and scenes stay null here.
     */
    public DeleteDialog(Context _context, AQuery _aq, String _Id, String _name, DELETE_TYPE _delete_type,DialogInterface _dialogInterface) {
        super(_context);
        this.Id = _Id;
        this.mContext = _context;
        this.aq = _aq;
        this.name = _name;
        this.delete_type = _delete_type;
        this.dialogInterface = _dialogInterface;
    }

    /**
     * Constructor for the Scenes type; Id stays null, so the single-id requests would send null if
     * paired with this constructor.
     */
    public DeleteDialog(Context _context, AQuery _aq, ArrayList<Scene> _scenes, String _name, DELETE_TYPE _delete_type,DialogInterface _dialogInterface) {
        super(_context);
        this.scenes = _scenes;
        this.mContext = _context;
        this.aq = _aq;
        this.name = _name;
        this.delete_type = _delete_type;
        this.dialogInterface = _dialogInterface;
    }

    /**
     * Constructor for Sensors, Sockets and Lights; name is not set, which does not matter because
     * those types build their titles from the list size.
     */
    public DeleteDialog(Context _context, AQuery _aq, ArrayList<String> _devices, DELETE_TYPE _delete_type,DialogInterface _dialogInterface) {
        super(_context);
        this.devices = _devices;
        this.mContext = _context;
        this.aq = _aq;
        this.delete_type = _delete_type;
        this.dialogInterface = _dialogInterface;
    }

    /**
     * Callback run on the main dialog's success path, before the dialog is dismissed.
     */
    public interface DialogInterface {
        void onDelete();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android needs window features requested before content is set, so this must stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_delete_dialog);
        yes = (TextView) findViewById(R.id.custom_delete_dialog_btn_yes);
        no = (TextView) findViewById(R.id.custom_delete_dialog_btn_no);
        title = (TextView) findViewById(R.id.custom_delete_dialog_title);
        // Stays empty when the default branch has no name, leaving a blank title.
        String titleString = "";
        switch (delete_type){
            case Sensors:
                // The device count fills the format placeholder, for example three selected ids
                // give a title holding the number 3.
                titleString = String.format(mContext.getResources().getString(R.string.deviceList_deleteDevice_title_sensor), devices.size());
                break;
            case Sockets:
                titleString = String.format(mContext.getResources().getString(R.string.deviceList_deleteDevice_title_socket), devices.size());
                break;
            case Lights:
                titleString = String.format(mContext.getResources().getString(R.string.deviceList_deleteDevice_title_light), devices.size());
                break;
            // Room deletion uses a fixed title with neither a name nor a count.
            case PlaceGroupRoom:
                titleString = mContext.getResources().getString(R.string.delete_dialog_title_room);
                break;
            default:
                // Covers Device, PlaceGroup, DeviceFromRoom, SceneAction and Scenes, which all
                // show the given name in one shared format string.
                if(name != null)
                    titleString = String.format(mContext.getResources().getString(R.string.delete_dialog_title), name);
                break;
        }
        // Only the title view is null-checked; yes and no are used below without a check.
        if(title != null)
            title.setText(titleString);

        yes.setOnClickListener(this);
        no.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Confirming only starts an asynchronous request; the dialog stays on screen until a
            // reply with a resCode arrives.
            case R.id.custom_delete_dialog_btn_yes:
                switch (delete_type) {
                    case SceneAction:
                        // Sends the stored user id, the action id held in Id and the scene id from
                        // setSceneId.
                        API_Resources.deleteSceneAction(aq, SPUtils.getString(mContext, "USERID"), Id, sceneId, new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject object, AjaxStatus status) {
                                super.callback(url, object, status);
                                // A null response or one without resCode throws here; the catch
                                // only prints it, so no toast appears and the dialog stays open.
                                try {
                                    Log.v("object", object.toString());
                                    String resCode = object.getString("resCode");
                                    switch (resCode) {
                                        // resCode is compared as a string, so "200" must arrive as
                                        // text or as a number that getString turns into "200".
                                        case "200":
                                            Toast.makeText(mContext,R.string.delete_success, Toast.LENGTH_SHORT).show();
                                            dialogInterface.onDelete();
                                            dismiss();
                                            break;
                                        // A server error gets its own message but, like any other
                                        // code, closes the dialog without calling onDelete.
                                        case "500":
                                            Toast.makeText(mContext, R.string.delete_server_error, Toast.LENGTH_SHORT).show();
                                            dismiss();
                                            break;
                                        default:
                                            Toast.makeText(mContext, R.string.delete_fail, Toast.LENGTH_SHORT).show();
                                            dismiss();
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;
                    case Scenes:
                        // Logs how many scenes are about to be deleted.
                        Log.v("scenes", scenes.size()+ "");
                        // The whole scene list goes in one request, so one resCode decides success
                        // for all of them.
                        API_Resources.deleteScene(aq, SPUtils.getString(mContext, "USERID"), scenes, new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject object, AjaxStatus status) {
                                super.callback(url, object, status);
                                try {
                                    String resCode = object.getString("resCode");
                                    switch (resCode) {
                                        case "200":
                                            Toast.makeText(mContext, R.string.delete_success, Toast.LENGTH_SHORT).show();
                                            dialogInterface.onDelete();
                                            dismiss();
                                            break;
                                        case "500":
                                            Toast.makeText(mContext, R.string.delete_server_error, Toast.LENGTH_SHORT).show();
                                            dismiss();
                                            break;
                                        default:
                                            Toast.makeText(mContext, R.string.delete_fail, Toast.LENGTH_SHORT).show();
                                            dismiss();
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;
                    case PlaceGroup:
                        // Deletes a room group by the single id.
                        API_Resources.deletePlaceGroup(aq, SPUtils.getString(mContext, "USERID"), Id, new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject object, AjaxStatus status) {
                                super.callback(url, object, status);
                                try {
                                    String resCode = object.getString("resCode");
                                    switch (resCode) {
                                        case "200":
                                            Toast.makeText(mContext, R.string.delete_success, Toast.LENGTH_SHORT).show();
                                            dialogInterface.onDelete();
                                            dismiss();
                                            break;
                                        case "500":
                                            Toast.makeText(mContext, R.string.delete_server_error, Toast.LENGTH_SHORT).show();
                                            dismiss();
                                            break;
                                        default:
                                            Toast.makeText(mContext, R.string.delete_fail, Toast.LENGTH_SHORT).show();
                                            dismiss();
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;
                    case DeviceFromRoom:
                        // Removes the device given by Id from its room; the dialog handles the
                        // reply the same way as the other single-id deletes.
                        API_Resources.deleteDeviceRoomId(aq, SPUtils.getString(mContext, "USERID"), Id, new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject object, AjaxStatus status) {
                                super.callback(url, object, status);
                                try {
                                    String resCode = object.getString("resCode");
                                    switch (resCode) {
                                        case "200":
                                            Toast.makeText(mContext, R.string.delete_success, Toast.LENGTH_SHORT).show();
                                            dialogInterface.onDelete();
                                            dismiss();
                                            break;
                                        case "500":
                                            Toast.makeText(mContext, R.string.delete_server_error, Toast.LENGTH_SHORT).show();
                                            dismiss();
                                            break;
                                        default:
                                            Toast.makeText(mContext, R.string.delete_fail, Toast.LENGTH_SHORT).show();
                                            dismiss();
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;
                    case Device:
                        // Deletes one device by id.
                        API_Resources.deleteDevice(aq, SPUtils.getString(mContext, "USERID"), Id, new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                                super.callback(url, jsonObject, status);
                                try {
                                    switch (jsonObject.getString("resCode")){
                                        case "200":
                                            Toast.makeText(mContext,R.string.delete_success, Toast.LENGTH_SHORT).show();
                                            dialogInterface.onDelete();
                                            dismiss();
                                            break;
                                        case "500":
                                            Toast.makeText(mContext,R.string.delete_server_error, Toast.LENGTH_SHORT).show();
                                            dismiss();
                                            break;
                                        default:
                                            Toast.makeText(mContext,R.string.delete_fail, Toast.LENGTH_SHORT).show();
                                            dismiss();
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Unlike the scene and group branches, a parse failure here
                                    // also shows the generic failure toast, though the dialog
                                    // stays open.
                                    Toast.makeText(mContext,R.string.delete_fail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        break;
                    case PlaceGroupRoom:
                        // Here Id comes before the user id, the reverse of the other calls,
                        // followed by the room ids from setRoomIds.
                        API_Resources.deletePlaceGroupRoom(aq, Id, SPUtils.getString(mContext, "USERID"), roomIds, new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                                // This callback does not call super.callback before reading the
                                // response, unlike the others.
                                try {
                                    String resCode = jsonObject.getString("resCode");
                                    switch (resCode) {
                                        case "200":
                                            Toast.makeText(mContext, R.string.delete_success, Toast.LENGTH_SHORT).show();
                                            dialogInterface.onDelete();
                                            dismiss();
                                            break;
                                        case "500":
                                            Toast.makeText(mContext, R.string.delete_server_error, Toast.LENGTH_SHORT).show();
                                            dismiss();
                                            break;
                                        default:
                                            Toast.makeText(mContext, R.string.delete_fail, Toast.LENGTH_SHORT).show();
                                            dismiss();
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;
                    // All three device kinds share one multi-delete request; only their titles
                    // differ.
                    case Sensors:
                    case Sockets:
                    case Lights:
                        Log.v("delete", devices.toString().replace("[","").replace("]",""));
                        // The list's toString is turned into a comma-separated string, for example
                        // ids a1 and b2 give "[a1, b2]", then "a1, b2", then "a1,b2"; every space
                        // is removed, including any inside an id.
                        API_Resources.deleteMultiDevice(aq, SPUtils.getString(mContext, "USERID"), devices.toString().replace("[","").replace("]","").replace(" ",""), new AjaxCallback<JSONObject>() {
                            @Override
                            public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                                super.callback(url, jsonObject, status);
                                try {
                                    Log.v("delete", jsonObject.toString());
                                    switch (jsonObject.getString("resCode")){
                                        case "200":
                                            Toast.makeText(mContext,R.string.delete_success, Toast.LENGTH_SHORT).show();
                                            dialogInterface.onDelete();
                                            dismiss();
                                            break;
                                        case "500":
                                            Toast.makeText(mContext,R.string.delete_server_error, Toast.LENGTH_SHORT).show();
                                            dismiss();
                                            break;
                                        default:
                                            Toast.makeText(mContext,R.string.delete_fail, Toast.LENGTH_SHORT).show();
                                            dismiss();
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A failed parse shows the failure toast but does not dismiss,
                                    // so the user can retry.
                                    Toast.makeText(mContext,R.string.delete_fail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        break;
                }
                break;
            // Cancelling sends nothing and does not call the listener.
            case R.id.custom_delete_dialog_btn_no:
                dismiss();
                break;
            default:

                break;
        }
    }

    /**
     * Must be called before confirming a PlaceGroupRoom delete, since onClick reads the list at
     * that time.
     */
    public void setRoomIds(ArrayList<String> _roomIds){
        this.roomIds = _roomIds;
    }

    /**
     * Must be called before confirming a SceneAction delete, since onClick reads the id at that
     * time.
     */
    public void setSceneId(String _sceneId){
        this.sceneId = _sceneId;
    }

    /**
     * Kinds of deletion; each value maps to one title case in onCreate and one request in onClick,
     * with Sensors, Lights and Sockets sharing a request.
     */
    public enum DELETE_TYPE{
        Device,
        Sensors,
        Lights,
        Sockets,
        //Support multiple delete
        PlaceGroupRoom,
        /**
         * Delete room group
         */
        PlaceGroup,
        /**
         * Removes a device from a room, as opposed to Device, which deletes the device.
         */
        DeviceFromRoom,
        SceneAction,
        /**
         * Scenes => support multiple delete
         */
        Scenes
    }
}
