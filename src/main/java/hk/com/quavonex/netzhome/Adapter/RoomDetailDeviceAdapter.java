/*
 * Binds a room's devices to rows of a RecyclerView and adds one extra last row that opens the
 * screen for adding devices to the room. A device row shows the title and a round thumbnail, and
 * grays out devices marked lost. It also shows a control button chosen by device type: a
 * long-press mode menu for sensors, and a power toggle on the first plug for lights and sockets.
 * Swiping a row shows a delete action. Server replies update the device models and then call
 * notifyDataSetChanged, so every row is rebound from the changed data. The hosting screen can set
 * offMode and read isEditing.
 */
package hk.com.quavonex.netzhome.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.daimajia.swipe.SwipeLayout;

import hk.com.quavonex.netzhome.Activity.AddDeviceToGroupActivity;
import hk.com.quavonex.netzhome.Activity.DeviceDetailActivity;
import hk.com.quavonex.netzhome.Activity.RoomDetailActivity;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.Model.NexusDevice;
import hk.com.quavonex.netzhome.Model.NexusWLDevice;
import hk.com.quavonex.netzhome.Model.NexusWPDevice;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.Untils.JsonCallback;
import hk.com.quavonex.netzhome.common.API_Resources;
import hk.com.quavonex.netzhome.utils.CircleTransform;
import hk.com.quavonex.netzhome.utils.DeleteDialog;
import hk.com.quavonex.netzhome.utils.SPUtils;

import java.util.ArrayList;

import me.samthompson.bubbleactions.BubbleActions;
import me.samthompson.bubbleactions.Callback;

import org.json.JSONObject;

public class RoomDetailDeviceAdapter extends RecyclerView.Adapter<RoomDetailDeviceAdapter.ViewHolder> implements SimpleItemTouchHelperCallback.ItemTouchHelperAdapter {

    /**
     * Holds the views of one row, looked up once when the row is inflated and reused each time the
     * row is bound. Both drag-feedback hooks do nothing, so a selected row gets no extra visual
     * change.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        private SwipeLayout swipeLayout;
        private ImageView thumbnail;
        private TextView title;
        private ImageView button;
        private ImageView delete;
        private ImageView lost;

        public ViewHolder(View itemView) {
            super(itemView);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.room_detail_deviceList_swipe_layout);
            thumbnail = (ImageView) itemView.findViewById(R.id.room_detail_deviceList_thumbnail);
            title = (TextView) itemView.findViewById(R.id.room_detail_deviceList_title);
            button = (ImageView) itemView.findViewById(R.id.room_detail_deviceList_button);
            // Binding checks this view for null before giving it a listener, so the layout may
            // leave it out.
            delete = (ImageView) itemView.findViewById(R.id.room_detail_deviceList_item_delete);
            lost = (ImageView) itemView.findViewById(R.id.room_detail_deviceList_lost);
        }

        @Override
        public void onItemSelected() {

        }

        @Override
        public void onItemClear() {

        }
    }


    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    //The interface that viewholder should implement to indicate the given event with different animations.
    public interface ItemTouchHelperViewHolder {
        void onItemSelected();

        void onItemClear();
    }

    /**
     * The caller's list is held by reference, not copied, so removing a device here also changes
     * the caller's list.
     */
    ArrayList<NexusDevice> deviceList;
    Context mContext;
    AQuery aq;

    String deviceType;
    String roomId;
    /**
     * Set by the row click listener from the swipe state: true after a tap while a row is swiped
     * open, false once a tap lands on a closed row.
     */
    public boolean isEditing;
    RoomDetailDeviceAdapter.OnStartDragListener onStartDragListener;
    /**
     * Only read when binding sensor rows, where it selects the disabled mode image; changing it
     * does not rebind rows by itself.
     */
    public boolean offMode = false;

    public RoomDetailDeviceAdapter(Context context, ArrayList<NexusDevice> _devices, String device_type, String _roomId, OnStartDragListener startDragListener) {

        setHasStableIds(true);
        mContext = context;
        aq = new AQuery(mContext);
        onStartDragListener = startDragListener;
        if (deviceList == null) {
            deviceList = new ArrayList<NexusDevice>();
        }
        // Replaces whatever the null check above created, so the adapter ends up using the
        // caller's list.
        deviceList = _devices;
        deviceType = device_type;
        roomId = _roomId;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        return false;
    }

    @Override
    public void onItemDismiss(int position) {

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The extra row sits just past the last device. With 3 devices the item count is 4:
        // positions 0 to 2 are devices and position 3 is the add row.
        if (position == deviceList.size()) {
            // add device list item

            holder.title.setText(R.string.room_add_device);
            // Rows are recycled, so a holder last bound to a device may still show the lost icon,
            // the control button or swiping; each of these is reset here.
            holder.lost.setVisibility(View.GONE);
            holder.thumbnail.setImageResource(R.drawable.add_circle_stroke);
            holder.swipeLayout.setSwipeEnabled(false);
            holder.button.setVisibility(View.GONE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The new screen receives the adapter's device type and room id so it can
                    // offer devices for this room.
                    Intent intent = new Intent(mContext, AddDeviceToGroupActivity.class);
                    intent.putExtra("device_type", deviceType);
                    intent.putExtra("room_id", roomId);
                    mContext.startActivity(intent);
                }
            });


        } else {
            // device list item
            holder.title.setText(deviceList.get(position).title);
            holder.swipeLayout.setSwipeEnabled(true);
            // The lost flag drives both the overlay icon and the gray tint on the thumbnail below.
            holder.lost.setVisibility(deviceList.get(position).isLost ? View.VISIBLE : View.GONE);

            if(deviceList.get(position).isLost){
                holder.thumbnail.setColorFilter(ContextCompat.getColor(mContext, R.color.transparent_gray), PorterDuff.Mode.SRC_ATOP);
            }else{
                // Clears any tint left from a lost device that was bound to this recycled holder
                // earlier.
                holder.thumbnail.setColorFilter(null);
            }

            // With no realPath the bundled image from getThumbnailResId is loaded. Otherwise the
            // file at realPath is decoded as a 200 by 200 bitmap and set on the thumbnail by hand
            // in the target callback. Both paths are cropped to a circle.
            if (deviceList.get(position).realPath==null){
                Glide.with(mContext)
                        .load(deviceList.get(position).getThumbnailResId())
                        .transform(new CircleTransform(mContext))
                        .into(holder.thumbnail);
            }else{
                Glide.with(mContext)
                        .load(deviceList.get(position).realPath)
                        .asBitmap()
                        .override(200, 200)
                        .transform(new CircleTransform(mContext))
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                holder.thumbnail.setImageBitmap(resource);

                            }
                        });
            }

            //delete
            if (holder.delete != null){
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is fixed when the row is bound, so the list is checked
                        // again at click time. For example, if the list has shrunk to 2 and a
                        // listener still holds position 2, no dialog opens.
                        if (deviceList.size()>position && deviceList.get(position)!=null){
                            DeleteDialog dlg = new DeleteDialog(mContext, aq, deviceList.get(position).id,deviceList.get(position).title, DeleteDialog.DELETE_TYPE.DeviceFromRoom, new DeleteDialog.DialogInterface() {
                                @Override
                                public void onDelete() {
                                    // The room link is cleared on the model before it leaves the
                                    // list, so any other holder of this object no longer sees it
                                    // in this room. The full notify is needed because every later
                                    // position shifts down by one.
                                    deviceList.get(position).roomId=null;
                                    deviceList.remove(position);

                                    notifyDataSetChanged();
                                    // The host screen is only asked to reload its devices when the
                                    // context really is a RoomDetailActivity.
                                    if(mContext instanceof RoomDetailActivity) {
                                        ((RoomDetailActivity) mContext).refreshDevices(false);
                                    }
                                }
                            });
                            dlg.show();
                        }
                    }
                });

            }


            // Only sensors, lights and sockets set up the control button here; rows of any other
            // type skip this switch.
            switch (deviceList.get(position).deviceType) {
                case DeviceSensor:
                    holder.button.setVisibility(View.VISIBLE);
                    //default image
                    if(getOffMode() || deviceList.get(position).isLost) {
                        holder.button.setImageResource(deviceList.get(position).getModeToggleImageDisable());
                    }else{
                        holder.button.setImageResource(deviceList.get(position).getModeToggleImage());
                    }

                    // Returning false reports the long press as not consumed. A lost device gets
                    // no menu at all.
                    holder.button.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {

                            if(!deviceList.get(position).isLost) {

                                // Each of the four bubble actions sends one mode string to setMode
                                // for this row's device: ALERT, SAFE, SILENT or OFF.
                                BubbleActions.on(view)
                                        // 'view' is the view that triggered the menu.
                                        // Each action sets the device's mode through 'setMode'.
                                        .addAction(mContext.getResources().getString(R.string.bubble_alert), R.drawable.toggle_alert, new Callback() {
                                            @Override
                                            public void doAction() {
                                                RoomDetailDeviceAdapter.this.setMode("ALERT", deviceList.get(position).id);
                                            }
                                        })
                                        .addAction(mContext.getResources().getString(R.string.bubble_chime), R.drawable.toggle_chime, new Callback() {
                                            @Override
                                            public void doAction() {
                                                RoomDetailDeviceAdapter.this.setMode("SAFE",deviceList.get(position).id);
                                            }
                                        })
                                        .addAction(mContext.getResources().getString(R.string.bubble_silent), R.drawable.toggle_silent, new Callback() {
                                            @Override
                                            public void doAction() {
                                                RoomDetailDeviceAdapter.this.setMode("SILENT",deviceList.get(position).id);
                                            }
                                        })
                                        .addAction(mContext.getResources().getString(R.string.bubble_off), R.drawable.toggle_off, new Callback() {
                                            @Override
                                            public void doAction() {
                                                RoomDetailDeviceAdapter.this.setMode("OFF",deviceList.get(position).id);
                                            }
                                        })
                                        .show();
                            }

                            return false;
                        }
                    });

                    break;
                case DeviceLight:
                    // The button only appears when the light has at least one plug, and it
                    // reflects the first plug's status. Unlike sensors, off mode does not change
                    // the image, only the lost flag does.
                    if (((NexusWLDevice) deviceList.get(position)).plugs.size() > 0) {
                        holder.button.setVisibility(View.VISIBLE);
                        if(deviceList.get(position).isLost) {
                            holder.button.setImageResource(((NexusWLDevice) deviceList.get(position)).plugs.get(0).status.equals(NexusDevice.DeviceStatus.DEVICE_STATUS_ON) ? R.drawable.toggle_power_on_disable : R.drawable.toggle_power_off_disable);
                        }else{
                            holder.button.setImageResource(((NexusWLDevice) deviceList.get(position)).plugs.get(0).status.equals(NexusDevice.DeviceStatus.DEVICE_STATUS_ON) ? R.drawable.toggle_power_on_selector : R.drawable.toggle_power_off_selector);
                        }
                        holder.button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {


                                // Any exception in the click, such as a failed cast or an empty
                                // plug list, is swallowed and the tap does nothing.
                                try {
                                    if(!deviceList.get(position).isLost) {
                                        // Requests the opposite of the current state: a plug that
                                        // is on sends "00", any other status sends "01". The reply
                                        // handler maps "01" back to on.
                                        String newControl = ((NexusWLDevice) deviceList.get(position)).plugs.get(0).status.equals(NexusDevice.DeviceStatus.DEVICE_STATUS_ON) ? "00" : "01";

                                        RoomDetailDeviceAdapter.this.wlPowerClick(deviceList.get(position), newControl);
                                    }
                                }catch (Exception e){

                                }
                            }
                        });
                    } else {


                        holder.button.setVisibility(View.GONE);
                    }
                    break;
                case DeviceSocket:
                    // Same as the light case, but for socket devices, and the toggle goes through
                    // powerClick.
                    if (((NexusWPDevice) deviceList.get(position)).plugs.size() > 0) {
                        holder.button.setVisibility(View.VISIBLE);
                        if(deviceList.get(position).isLost){
                            holder.button.setImageResource(((NexusWPDevice) deviceList.get(position)).plugs.get(0).status.equals(NexusDevice.DeviceStatus.DEVICE_STATUS_ON) ? R.drawable.toggle_power_on_disable : R.drawable.toggle_power_off_disable);
                        }else {
                            holder.button.setImageResource(((NexusWPDevice) deviceList.get(position)).plugs.get(0).status.equals(NexusDevice.DeviceStatus.DEVICE_STATUS_ON) ? R.drawable.toggle_power_on_selector : R.drawable.toggle_power_off_selector);
                        }
                        holder.button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                try {

                                    if(!deviceList.get(position).isLost) {
                                        String newControl = ((NexusWPDevice) deviceList.get(position)).plugs.get(0).status.equals(NexusDevice.DeviceStatus.DEVICE_STATUS_ON) ? "00" : "01";

                                        RoomDetailDeviceAdapter.this.powerClick(deviceList.get(position), newControl);
                                    }
                                }catch (Exception e){

                                }
                            }
                        });
                    } else {
                        holder.button.setVisibility(View.GONE);
                    }
                    break;
            }


            // The listener keeps wasClosed for its own row. If a tap comes while the row is swiped
            // open, editing turns on and wasClosed becomes false. The next tap on the closed row
            // only turns editing off and resets the flag. Only the tap after that opens the device
            // detail screen.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                boolean wasClosed = true;

                @Override
                public void onClick(View view) {
                    if (SwipeLayout.Status.Close == holder.swipeLayout.getOpenStatus()) {

                        if (wasClosed){
                            RoomDetailDeviceAdapter.this.isEditing = false;
                            Intent intent = new Intent(mContext, DeviceDetailActivity.class);
                            intent.putExtra("DEVICEID", deviceList.get(position).id);
                            mContext.startActivity(intent);
                        }else{
                            RoomDetailDeviceAdapter.this.isEditing = false;
                            wasClosed = true;
                        }

                    }else{
                        RoomDetailDeviceAdapter.this.isEditing = true;
                        wasClosed = false;
                    }




                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Always one more than the device count for the add row; with a null list only the add row
        // is counted.
        return deviceList == null ? 1 : deviceList.size() + 1;
    }

    @Override
    public RoomDetailDeviceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View v = LayoutInflater.from(mContext).inflate(R.layout.room_detail_devicelist_item, parent, false);

        // Return a new holder instance
        return new RoomDetailDeviceAdapter.ViewHolder(v);
    }

    /**
     * Sends the control value for the socket's first plug and returns early when it has no plugs.
     * On resCode "200", a resData of "01" marks the plug on and any other value marks it off, then
     * all rows rebind. Other codes leave the model unchanged. A null reply object throws inside
     * the try and is only printed.
     */
    private void powerClick(final NexusDevice device, String control){

        if (((NexusWPDevice) device).plugs.size()==0){
            return;
        }

        API_Resources.wpSetControl(aq, device.id, ((NexusWPDevice) device).plugs.get(0).id, control, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                super.callback(url, jsonObject, status);
                try {
                    switch(jsonObject.getString("resCode")){
                        case "200":
                            if (jsonObject.getString("resData").equals("01")){
                                ((NexusWPDevice) device).plugs.get(0).status = NexusDevice.DeviceStatus.DEVICE_STATUS_ON;
                            }else{
                                ((NexusWPDevice) device).plugs.get(0).status = NexusDevice.DeviceStatus.DEVICE_STATUS_OFF;
                            }
                            notifyDataSetChanged();
                            break;
                        default:
                            break;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Same flow as powerClick, but for light devices. It uses the same wpSetControl request, and
     * its reply goes through JsonCallback built with the context and false instead of a plain
     * AjaxCallback.
     */
    private void wlPowerClick(final NexusDevice device, String control){

        if (((NexusWLDevice) device).plugs.size()==0){
            return;
        }

        API_Resources.wpSetControl(aq, device.id, ((NexusWLDevice) device).plugs.get(0).id, control, new JsonCallback(mContext, false){
            @Override
            public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                super.callback(url, jsonObject, status);
                try {
                    switch(jsonObject.getString("resCode")){
                        case "200":
                            if (jsonObject.getString("resData").equals("01")){
                                ((NexusWLDevice) device).plugs.get(0).status = NexusDevice.DeviceStatus.DEVICE_STATUS_ON;
                            }else{
                                ((NexusWLDevice) device).plugs.get(0).status = NexusDevice.DeviceStatus.DEVICE_STATUS_OFF;
                            }
                            notifyDataSetChanged();
                            break;
                        default:
                            break;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Sends a mode change for one device along with the user id saved under "USERID". OFF sends an
     * enable flag of "0", and every other mode sends "1".
     */
    private void setMode(final String value, final String deviceId){

        String enable_flag = "1";

        if (value.equals("OFF")){
            enable_flag = "0";
        }

        API_Resources.setDeviceMode(aq, SPUtils.getString(mContext, "USERID"), deviceId, enable_flag, value, new JsonCallback(mContext, false){
            @Override
            protected void afterSuccess(String url, JSONObject json, AjaxStatus status) {
                super.afterSuccess(url, json, status);
                NexusDevice.DeviceIndividualMode deviceIndividualMode;

                switch (value){
                    case "OFF":
                        deviceIndividualMode = NexusDevice.DeviceIndividualMode.DEVICE_INDIVIDUAL_MODE_OFF;
                        break;
                    case "SAFE":
                        deviceIndividualMode = NexusDevice.DeviceIndividualMode.DEVICE_INDIVIDUAL_MODE_SAFE;
                        break;
                    case "SILENT":
                        deviceIndividualMode = NexusDevice.DeviceIndividualMode.DEVICE_INDIVIDUAL_MODE_SILENT;
                        break;
                    case "ALERT":
                        deviceIndividualMode = NexusDevice.DeviceIndividualMode.DEVICE_INDIVIDUAL_MODE_ALERT;
                        break;
                    default:
                        deviceIndividualMode = NexusDevice.DeviceIndividualMode.DEVICE_INDIVIDUAL_MODE_OFF;
                }

                DeviceManager.getSharedManager().getDeviceByID(deviceId).individualMode = deviceIndividualMode;
                notifyDataSetChanged();
            }
        });

    }

    /**
     * Does not rebind rows, so the caller must call notifyDataSetChanged for the sensor images to
     * change.
     */
    public void setOffMode(boolean _flag){
        this.offMode = _flag;
    }

    public boolean getOffMode() {return this.offMode;}


    /**
     * Reports the editing flag kept by the row click listener, so the host can tell whether a row
     * was last tapped while swiped open.
     */
    public boolean getIsEditing(){
        return this.isEditing;
    }
}
