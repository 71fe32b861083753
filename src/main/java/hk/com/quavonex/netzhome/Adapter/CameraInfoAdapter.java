/*
 * Binds a list of DeviceBean cameras to list rows and runs the per-camera actions from each row's
 * details button. getView fills a reused row from the bean's sid, remark and status, the saved
 * thumbnail file, and the name looked up by sid in the shared DeviceManager. The details button
 * opens a chooser whose item index maps straight onto ChangeCameraDetailsDialog.DialogMode.
 * Removing a sub-account first asks the camera SDK for the sub-account list. When an action dialog
 * reports finishing, refreshCameraList asks both the server device list and the CameraFragment for
 * fresh data and redraws the rows.
 */
package hk.com.quavonex.netzhome.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.solrinor.camera.control.ITHKDeviceManager;
import com.solrinor.camera.control.ITHKStatusListener;

import hk.com.quavonex.netzhome.Activity.MenuActivity;
import hk.com.quavonex.netzhome.Fragment.CameraFragment;
import hk.com.quavonex.netzhome.Model.Common;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.bean.DeviceBean;
import hk.com.quavonex.netzhome.utils.ChangeCameraDetailsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of CameraFragment's list, one per camera of the camera SDK: the saved thumbnail, the name
 * the server has for the camera (the sid when it has none), the camera's remark, online/offline,
 * and a details button
 * that opens the camera actions (ChangeCameraDetailsDialog). Taps on the row itself are handled by
 * the fragment.
 */
public class CameraInfoAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Held by reference, not copied; it may be null, which getCount treats as no rows.
     */
    private List<DeviceBean> mList;
    private int mLayoutRes;

    public CameraInfoAdapter(Context context, ArrayList<DeviceBean> list, int layoutRes) {
        mContext = context;
        mList = list;
        mLayoutRes = layoutRes;
    }

    /**
     * CameraFragment passes its own list, refilled in place, so the list is taken as it is rather
     * than copied.
     */
    public void replace(List<DeviceBean> list) {
        // Does not redraw by itself: the rows change only after notifyDataSetChanged is called.
        mList = list;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public DeviceBean getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is passed; the holder keeps the found views
        // on the row's tag, so later binds skip the lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(mLayoutRes, parent, false);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.camera_listitem_thumbnail);
            holder.name = (TextView) convertView.findViewById(R.id.camera_listitem_name);
            holder.remark = (TextView) convertView.findViewById(R.id.camera_listitem_remark);
            holder.statusDot = (ImageView) convertView.findViewById(R.id.camera_listitem_status_dot);
            holder.status = (TextView) convertView.findViewById(R.id.camera_listitem_status);
            holder.details = (ImageView) convertView.findViewById(R.id.camera_listitem_details);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every field below is set on every bind, because a recycled row still shows the previous
        // camera's values.
        final String sid = getItem(position).getSid();
        final String name = getCameraName(sid);
        final String remark = getItem(position).getRemark() == null ? "" : getItem(position).getRemark();
        // Any non-zero status counts as online; only 0 is offline.
        boolean online = getItem(position).getStatus() != 0;

        holder.name.setText(name);
        holder.remark.setText(remark);
        // An empty or null remark hides its line instead of leaving a blank gap.
        holder.remark.setVisibility(remark.isEmpty() ? View.GONE : View.VISIBLE);
        holder.status.setText(online ? R.string.camera_status_online : R.string.camera_status_offline);
        holder.statusDot.setImageResource(online ? R.drawable.dot_green : R.drawable.dot_red);

        // Thumbnail saved by MenuActivity when the live video closes.
        Bitmap bitmap = null;
        // The file name is built from the sid, so each camera has one thumbnail path in the cache
        // folder. A missing or undecodable file clears the image, so a recycled row shows no other
        // camera's picture.
        File file = new File(Common.CAM_CACHE_PATH + "thumbnail_" + sid + ".png");
        if (file.exists())
            bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap != null)
            holder.thumbnail.setImageBitmap(bitmap);
        else
            holder.thumbnail.setImageDrawable(null);
        // Offline cameras are greyed out.
        holder.thumbnail.setAlpha(online ? 1f : 0.4f);
        holder.name.setAlpha(online ? 1f : 0.4f);

        // A new listener on each bind captures this row's sid, name and remark, replacing the
        // listener left by the row's previous camera.
        holder.details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetailsMenu(sid, name, remark);
            }
        });
        return convertView;
    }

    private String getCameraName(String sid) {
        String name = "";
        if (DeviceManager.getSharedManager() != null)
            name = DeviceManager.getSharedManager().getDeviceNameByCameraSid(sid);
        // Falls back to the sid when there is no shared DeviceManager or its name is null or
        // empty.
        return (name == null || name.isEmpty()) ? sid : name;
    }

    /**
     * The camera actions, in the order of ChangeCameraDetailsDialog.DialogMode.
     */
    private void showDetailsMenu(final String sid, final String name, final String remark) {
        // The item order must match the declaration order of DialogMode, because the chosen index
        // is used as the enum ordinal.
        String[] items = new String[] {
                mContext.getString(R.string.rename_device),
                mContext.getString(R.string.camera_details_change_remark),
                mContext.getString(R.string.camera_sub_account_add_account_title),
                mContext.getString(R.string.camera_sub_account_delete_account_title),
                mContext.getString(R.string.format_sd_card),
                mContext.getString(R.string.camera_delete)
        };
        new AlertDialog.Builder(mContext)
                .setTitle(name)
                .setItems(items, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // For example, the fifth item (index 4) selects the fifth DialogMode
                        // constant; reordering either side silently opens the wrong action.
                        ChangeCameraDetailsDialog.DialogMode mode = ChangeCameraDetailsDialog.DialogMode.values()[which];
                        // Removing a sub-account needs the account first, so that action goes
                        // through chooseSubAccount; every other action opens its dialog directly,
                        // with the current remark as the extra.
                        if (mode == ChangeCameraDetailsDialog.DialogMode.deleteSubAccount) {
                            chooseSubAccount(sid);
                        } else {
                            openDetailsDialog(sid, mode, remark);
                        }
                    }
                })
                .show();
    }

    /**
     * Asks the camera SDK whom the camera is shared with, then lets the user pick the account to
     * remove.
     */
    private void chooseSubAccount(final String sid) {
        // A new SDK manager for each request; the listener is set before asking, so the reply is
        // received.
        final ITHKDeviceManager ithkDeviceManager = new ITHKDeviceManager(mContext);
        ithkDeviceManager.setGetSubAccountListListener(new ITHKStatusListener() {
            @Override
            public void ithkStatus(int status) {
                // Any non-zero status stops here with an error toast and no dialog.
                if (status != 0) {
                    Toast.makeText(mContext, R.string.camera_server_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The JSON is read as an array of account strings; the tapped index picks the
                // account that is passed on as the extra.
                final List<String> accounts = JSON.parseArray(ithkDeviceManager.subAccountListJsonChar, String.class);
                if (accounts == null || accounts.isEmpty()) {
                    Toast.makeText(mContext, R.string.camera_no_sub_account, Toast.LENGTH_SHORT).show();
                    return;
                }
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.camera_sub_account_delete_account_title)
                        .setItems(accounts.toArray(new String[0]), new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                openDetailsDialog(sid, ChangeCameraDetailsDialog.DialogMode.deleteSubAccount, accounts.get(which));
                            }
                        })
                        .show();
            }
        });
        ithkDeviceManager.getSubAccountListForSid(sid);
    }

    /**
     * extra is the current remark for changeDeviceRemarks and the account to remove for
     * deleteSubAccount.
     */
    private void openDetailsDialog(String sid, ChangeCameraDetailsDialog.DialogMode mode, String extra) {
        final ChangeCameraDetailsDialog dialog = new ChangeCameraDetailsDialog(mContext, sid, mode, null);
        // Every action ends the same way whatever the result string holds: the dialog is dismissed
        // and the lists are refreshed.
        dialog.dialogInterface = new ChangeCameraDetailsDialog.DialogInterface() {
            @Override
            public void onFinish(String result) {
                // deleteCamera leaves its dialog open when it succeeds: the caller closes it.
                dialog.dismiss();
                refreshCameraList();
            }
        };
        // Each mode gets only the data it needs; modes without a case here open with just the sid.
        switch (mode) {
            case changeDeviceName:
                if (DeviceManager.getSharedManager() != null)
                    dialog.deviceName = DeviceManager.getSharedManager().getDeviceNameByCameraSid(sid);
                break;
            case changeDeviceRemarks:
                // The remark dialog reuses deviceName to carry the current remark.
                dialog.deviceName = extra;
                break;
            case deleteSubAccount:
                dialog.setDeleteUserId(extra);
                break;
            case deleteCamera:
                // The server deletes by user_device_id (sent as userdevice_ids).
                if (DeviceManager.getSharedManager() != null)
                    dialog.setDeviceId(DeviceManager.getSharedManager().getUserDeviceIdByCameraSid(sid));
                break;
            default:
                break;
        }
        dialog.show();
    }

    /**
     * Names come from the server device list and the rows from the camera SDK, so both are asked
     * again; the rows are drawn again once the device list has answered.
     */
    private void refreshCameraList() {
        // The device list answers later, and its callback redraws the rows so server names changed
        // by the action appear.
        if (DeviceManager.getSharedManager() != null)
            DeviceManager.getSharedManager().updateDeviceList(new DeviceManager.DeviceManagerInterface() {
                @Override
                public void onUpdateDeviceList() {
                    notifyDataSetChanged();
                }
            });
        MenuActivity menuActivity = MenuActivity.getInstance();
        // When the camera fragment is on screen, it reloads the rows from the camera SDK;
        // otherwise the rows are redrawn at once with the data already held.
        if (menuActivity != null && menuActivity.currentFrag instanceof CameraFragment) {
            ((CameraFragment) menuActivity.currentFrag).refresh();
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Views of one inflated row, found once and kept on the row's tag.
     */
    private class ViewHolder {
        private ImageView thumbnail;
        private TextView name;
        private TextView remark;
        private ImageView statusDot;
        private TextView status;
        private ImageView details;
    }
}
