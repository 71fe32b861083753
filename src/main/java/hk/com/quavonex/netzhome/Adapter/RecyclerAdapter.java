/*
 * Binds a list of home devices (sensors, sockets or lights) to grid cards in a RecyclerView,
 * drawing each card's photo, mode, power, alarm, battery and lost markers from the device model.
 * The adapter is in one of four modes held in three flags. In normal mode, taps open the device
 * detail screen and long presses offer bubble actions that send control or mode requests. In
 * editing mode, a handle starts drags and onItemMove reorders the list; in sharing or deleting
 * mode, taps toggle each device's shared flag as a selection. doneClick ends a mode by uploading
 * the new order or by passing the selected devices to a share or delete dialog. Each change is
 * followed by notifyDataSetChanged, so rows and their listeners are rebound with the current mode.
 */
package hk.com.quavonex.netzhome.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;

import hk.com.quavonex.netzhome.Activity.DeviceDetailActivity;
import hk.com.quavonex.netzhome.Activity.MenuActivity;
import hk.com.quavonex.netzhome.Fragment.Tag_fragment_base;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.Model.NexusDevice;
import hk.com.quavonex.netzhome.Model.NexusWLDevice;
import hk.com.quavonex.netzhome.Model.NexusWPDevice;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.Untils.JsonCallback;
import hk.com.quavonex.netzhome.Untils.LoadingDialog;
import hk.com.quavonex.netzhome.common.API_Resources;
import hk.com.quavonex.netzhome.utils.DeleteDialog;
import hk.com.quavonex.netzhome.utils.SPUtils;
import hk.com.quavonex.netzhome.utils.ShareDeviceDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.samthompson.bubbleactions.BubbleActions;
import me.samthompson.bubbleactions.Callback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ItemTouchHelperAdapter so a touch helper callback can report drags and swipes through
 * onItemMove and onItemDismiss; stable row ids come from getItemId.
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder>
                    implements SimpleItemTouchHelperCallback.ItemTouchHelperAdapter{

    /**
     * Thumbnail size in pixels. onCreateViewHolder replaces these starting values with a size
     * computed from the parent width, and every later bind and setImageGrid call uses whatever the
     * most recently created holder computed.
     */
    int imageWidth = 240;
    int imageHeight = 180;

    /**
     * List given by the caller. refreshDevices clears and refills this same instance and drags
     * reorder it in place, so the caller's reference sees those changes.
     */
    private List<NexusDevice> mDevices;

    /**
     * Mode flags. Each setter below sets one flag and clears the other two, so at most one is
     * true, and all false means normal mode.
     */
    private boolean isEditing, isSharing, isDeleting;
    /**
     * Category string: "Sensor", "Socket" or "Light". It chooses which DeviceManager list
     * refreshDevices loads and which delete type doneClick uses; any other value matches no case
     * in either.
     */
    private String deviceType;
    private Context mContext;
    /**
     * AQuery instance used for every server request this adapter sends; it is also handed to the
     * share and delete dialogs.
     */
    private AQuery aq;

    private OnStartDragListener mDragStartListener;
    /**
     * A single pulsing animation instance, started on the alarm background of every sensor row
     * that shows an alarm.
     */
    AlphaAnimation alarmAnimation;

    /**
     * setHasStableIds is called here, before any observer is attached, because RecyclerView
     * refuses to change it once observers are registered; the ids come from getItemId. The list is
     * stored as given, without a copy.
     */
    public RecyclerAdapter(Context context, List _devices, String type, OnStartDragListener dragListener) {
        super();
        setHasStableIds(true);
        mDevices = _devices;
        deviceType = type;
        mContext = context;
        aq = new AQuery(mContext);
        mDragStartListener = dragListener;
        initAnim();
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes the swiped row from the shared list and animates its removal; nothing is sent to
        // the server here.
        mDevices.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Moves the item by swapping neighbours step by step, so the items in between shift by one
        // place. Moving 1 to 4 swaps (1,2), (2,3), (3,4): the item lands at 4 and the items that
        // were at 2, 3 and 4 move to 1, 2 and 3. The new order is uploaded only later, by
        // doneClick.
        if (fromPosition<toPosition) {
            for (int i=fromPosition; i<toPosition; i++) {
                Collections.swap(mDevices, i, i+1);
            }
        }else{
            for (int i=fromPosition; i>toPosition; i--) {
                Collections.swap(mDevices, i, i-1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);

        // Returning true tells the touch helper the move was accepted.
        return true;
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        // The row is inflated without attaching it, as RecyclerView attaches rows itself.
        View v = LayoutInflater.from(context).inflate(R.layout.device_listitem, viewGroup, false);

        // Each card's thumbnail takes a third of the parent width less 8dp, with a 4:3 ratio, and
        // the row is 1.8 thumbnails tall. With a 1080px parent at density 3, px is 24 and
        // imageWidth is 360 - 24 = 336. imageHeight is then 252, and the row height is 453 (252 ×
        // 1.8 truncated).
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics());
        imageWidth = (int)((viewGroup.getMeasuredWidth() / 3) - px);
        imageHeight = (int) (imageWidth * 0.75f);

        v.getLayoutParams().height = (int) (imageHeight * 1.8f);

        return new ViewHolder(v);
    }
    // Length of animation
    private static int ANIM_DURATION = 1000;
    private void initAnim() {
        // Alpha swings from 0.2 to 0.8 in one second and back, repeating without end, so one full
        // pulse takes two seconds until clearAnimation stops it.
        alarmAnimation = new AlphaAnimation( 0.2f,  0.8f);
        alarmAnimation.setDuration(ANIM_DURATION);
        alarmAnimation.setRepeatMode(Animation.REVERSE);
        alarmAnimation.setRepeatCount(Animation.INFINITE);
        alarmAnimation.setFillAfter(true);

    }
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        // Computed at bind time and captured by the listeners below, so a mode change reaches a
        // row only after that row is rebound. This is why every mode setter calls
        // notifyDataSetChanged.
        final boolean isNormalMode = (!isEditing && !isSharing && !isDeleting);

        // The shared flag serves as the selection mark in both share and delete modes; the tick or
        // blank box is visible only while one of those modes is on.
        viewHolder.selected.setImageResource((mDevices.get(position).shared ? R.drawable.select_tick : R.drawable.select_blank));
        viewHolder.selected.setVisibility((isSharing || isDeleting) ? View.VISIBLE : View.GONE);
        viewHolder.drag_handle.setVisibility(isEditing ? View.VISIBLE : View.GONE);

        // The lost marker appears only in normal mode.
        viewHolder.lost.setVisibility((mDevices.get(position).isLost && isNormalMode ? View.VISIBLE : View.GONE));

        viewHolder.title.setText(mDevices.get(position).title);

        //设置图片,有网络图就显示网络图，没有就用本地图
        // Both loads target the thumbnail view, so each cancels a load still pending on it for
        // the device the recycled row showed before.
        if (mDevices.get(position).realPath!=null){
            // The custom ViewTarget sets the decoded bitmap straight onto the thumbnail, resized
            // to the computed thumbnail size.
            Glide.with(mContext).load(mDevices.get(position).realPath)
                    .asBitmap()
                    .override(imageWidth,imageHeight)
                    .into(new ViewTarget<ImageView, Bitmap>(viewHolder.thumbnail){
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            viewHolder.thumbnail.setImageBitmap(resource);
                        }
                    });
        }else{
            setImageGrid(viewHolder.thumbnail,mDevices.get(position));
        }

        // The sensor branch sets or hides each of its alarm, battery and status views in both
        // cases, so a recycled row does not keep indicators from the device it showed before.
        switch (mDevices.get(position).deviceType) {
            case DeviceSocket:
                viewHolder.mode.setVisibility(View.GONE);
                // Only the first plug's status picks the power icon. A socket with no plugs skips
                // the load, so the power view keeps whatever image it already had.
                if (((NexusWPDevice)mDevices.get(position)).plugs.size() != 0) {
                    NexusWPDevice.WPPlug plug = ((NexusWPDevice)mDevices.get(position)).plugs.get(0);
                    Glide.with(mContext).load("").placeholder(plug.status == NexusDevice.DeviceStatus.DEVICE_STATUS_ON ? R.drawable.power_on : R.drawable.power_off).into(viewHolder.power);
                }
                break;
            case DeviceLight:
                viewHolder.mode.setVisibility(View.GONE);
                // Light rows follow the socket logic, using the NexusWLDevice plug type.
                if (((NexusWLDevice)mDevices.get(position)).plugs.size() != 0) {
                    NexusWLDevice.WPPlug plug = ((NexusWLDevice)mDevices.get(position)).plugs.get(0);
                    Glide.with(mContext).load("").placeholder(plug.status == NexusDevice.DeviceStatus.DEVICE_STATUS_ON ? R.drawable.power_on : R.drawable.power_off).into(viewHolder.power);
                }
                break;
            case DeviceSensor:
                // OFF and unrecognised modes show the off icon with no tint; ALERT, SAFE and
                // SILENT show their own icons tinted with the accent colour. Each icon is a square
                // a quarter of imageWidth wide, for example 84px for a 336px thumbnail.
                switch (mDevices.get(position).individualMode) {
                    case DEVICE_INDIVIDUAL_MODE_OFF:
                        Glide.with(mContext).load("").placeholder(R.drawable.off).override(imageWidth/4,imageWidth/4).into(viewHolder.mode);
                        viewHolder.mode.setColorFilter(null);
                        break;
                    case DEVICE_INDIVIDUAL_MODE_ALERT:
                        Glide.with(mContext).load("").placeholder(R.drawable.alert).override(imageWidth/4,imageWidth/4).into(viewHolder.mode);
                        viewHolder.mode.setColorFilter(ContextCompat.getColor(mContext,R.color.accent));
                        break;
                    case DEVICE_INDIVIDUAL_MODE_SAFE:
                        Glide.with(mContext).load("").placeholder(R.drawable.chime).override(imageWidth/4,imageWidth/4).into(viewHolder.mode);
                        viewHolder.mode.setColorFilter(ContextCompat.getColor(mContext,R.color.accent));
                        break;
                    case DEVICE_INDIVIDUAL_MODE_SILENT:
                        Glide.with(mContext).load("").placeholder(R.drawable.silent).override(imageWidth/4,imageWidth/4).into(viewHolder.mode);
                        viewHolder.mode.setColorFilter(ContextCompat.getColor(mContext,R.color.accent));
                        break;
                    default:
                        Glide.with(mContext).load("").placeholder(R.drawable.off).override(imageWidth/4,imageWidth/4).into(viewHolder.mode);
                        viewHolder.mode.setColorFilter(null);
                        break;
                }
                // A changed sensor pulses its alarm background, but only in normal mode. Otherwise
                // the animation is cleared before the view is hidden, since the recycled view may
                // still carry the pulse started for another device.
                if (mDevices.get(position).change && isNormalMode){
                    viewHolder.alarmBG.setVisibility(View.VISIBLE);
                    Glide.with(mContext).load("").placeholder(R.drawable.bubble_alert_on).into(viewHolder.alarmBG);
                    viewHolder.alarmBG.startAnimation(alarmAnimation);
                }else{
                    viewHolder.alarmBG.clearAnimation();
                    viewHolder.alarmBG.setVisibility(View.GONE);
                }

                // The low battery icon uses the same quarter-width size as the mode icon and is
                // hidden when the flag is off.
                if (mDevices.get(position).isLowBattery){
                    Glide.with(mContext).load("").placeholder(R.drawable.low_batt).override(imageWidth/4,imageWidth/4).into(viewHolder.lowBattery);
                    viewHolder.lowBattery.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.lowBattery.setVisibility(View.GONE);
                }

                // Only product codes 06 and 07 show a status icon, and productCode must be
                // non-null here. The icon arrays are indexed by the status ordinal: 0 gives the on
                // icon and 1 or 2 the off icon, so the ordinal must lie within 0 to 2.
                if (mDevices.get(position).productCode.equalsIgnoreCase("06")|| mDevices.get(position).productCode.equalsIgnoreCase("07")){
                    int[] wt06_status_icons = {R.drawable.wt06_on, R.drawable.wt06_off, R.drawable.wt06_off};
                    int[] wt07_status_icons = {R.drawable.wt07_on, R.drawable.wt07_off, R.drawable.wt07_off};

                    if(mDevices.get(position).productCode.equalsIgnoreCase("06")){
                        Glide.with(mContext).load("").placeholder(wt06_status_icons[mDevices.get(position).status.ordinal()]).override(imageWidth/4,imageWidth/4).into(viewHolder.status);
                    }
                    if (mDevices.get(position).productCode.equalsIgnoreCase("07")) {
                        Glide.with(mContext).load("").placeholder(wt07_status_icons[mDevices.get(position).status.ordinal()]).override(imageWidth/4,imageWidth/4).into(viewHolder.status);
                    }

                    viewHolder.status.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.status.setVisibility(View.GONE);
                }

                viewHolder.mode.setVisibility(View.VISIBLE);
                viewHolder.botLayout.setVisibility(View.VISIBLE);
                viewHolder.power.setVisibility(View.GONE);
                break;
            // Other device types show the mode view and bottom bar, but this branch sets no mode
            // image for them.
            default:
                viewHolder.mode.setVisibility(View.VISIBLE);
                viewHolder.botLayout.setVisibility(View.VISIBLE);
                viewHolder.power.setVisibility(View.GONE);
                break;
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("onClick",mDevices.get(position).id);
                //编辑状态下，不做任何动作，只响应拖动的动作
                if (!isEditing) {
                    //删除或者共享模式下，根据用户选择，改变共享flag，然后刷新
                    if (isSharing || isDeleting) {
                        // Toggling the flag marks or unmarks the device for sharing or deleting;
                        // the full redraw then updates its tick.
                        mDevices.get(position).shared = !mDevices.get(position).shared;

                        RecyclerAdapter.this.notifyDataSetChanged();

                        Log.v("shared", "" + mDevices.get(position).shared);
                    }

                    //平常状态下，如果点击了Item，需要跳到设备详情页面
                    if (isNormalMode) {
                        // The detail screen receives the device id in the DEVICEID extra.
                        Intent intent = new Intent(mContext, DeviceDetailActivity.class);
                        intent.putExtra("DEVICEID", mDevices.get(position).id);
                        mContext.startActivity(intent);
                    }
                }
            }
        });

        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.v("id", mDevices.get(position).id);

                //只有默认状态下长按才弹出操作菜单
                if (isNormalMode) {

                    // Being offline only shows a toast; the action menu below is still offered.
                    if (!API_Resources.isOnline(mContext)) {
                        Toast.makeText(mContext, R.string.network_not_connected, Toast.LENGTH_LONG).show();
                    }

                    // Lost devices get no menu. Sockets and lights offer on and off, sending
                    // control code "01" or "00". Sensors offer four modes, whose names setMode
                    // sends to the server.
                    if (!mDevices.get(position).isLost) {
                        switch (mDevices.get(position).deviceType) {
                            case DeviceSocket:
                                BubbleActions.on(v)
                                        .addAction(mContext.getResources().getString(R.string.bubble_on), R.drawable.toggle_power_on, new Callback() {
                                            @Override
                                            public void doAction() {
                                                powerClick(mDevices.get(position), "01");
                                            }
                                        })
                                        .addAction(mContext.getResources().getString(R.string.bubble_off), R.drawable.toggle_power_off, new Callback() {
                                            @Override
                                            public void doAction() {
                                                powerClick(mDevices.get(position), "00");
                                            }
                                        })
                                        .show();
                                break;
                            case DeviceLight:
                                BubbleActions.on(v)
                                        .addAction(mContext.getResources().getString(R.string.bubble_on), R.drawable.toggle_power_on, new Callback() {
                                            @Override
                                            public void doAction() {
                                                wlPowerClick(mDevices.get(position), "01");
                                            }
                                        })
                                        .addAction(mContext.getResources().getString(R.string.bubble_off), R.drawable.toggle_power_off, new Callback() {
                                            @Override
                                            public void doAction() {
                                                wlPowerClick(mDevices.get(position), "00");
                                            }
                                        })
                                        .show();
                                break;
                            case DeviceSensor:
                                BubbleActions.on(v)
                                        .addAction(mContext.getResources().getString(R.string.bubble_alert), R.drawable.toggle_alert, new Callback() {
                                            @Override
                                            public void doAction() {
                                                setMode("ALERT", mDevices.get(position).id);
                                            }
                                        })
                                        .addAction(mContext.getResources().getString(R.string.bubble_chime), R.drawable.toggle_chime, new Callback() {
                                            @Override
                                            public void doAction() {
                                                setMode("SAFE", mDevices.get(position).id);
                                            }
                                        })
                                        .addAction(mContext.getResources().getString(R.string.bubble_silent), R.drawable.toggle_silent, new Callback() {
                                            @Override
                                            public void doAction() {
                                                setMode("SILENT", mDevices.get(position).id);
                                            }
                                        })
                                        .addAction(mContext.getResources().getString(R.string.bubble_off), R.drawable.toggle_off, new Callback() {
                                            @Override
                                            public void doAction() {
                                                setMode("OFF", mDevices.get(position).id);
                                            }
                                        })
                                        .show();
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Returning false reports the long press as not consumed.
                return false;
            }

        });

        viewHolder.itemView.setTag(mDevices.get(position));

        if (isEditing) {
            // The touch listener is set only while editing. Pressing down on the handle asks the
            // host to start a drag for this holder, and returning false leaves the touch to other
            // handlers.
            viewHolder.drag_handle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onStartDrag(viewHolder);
                    }
                    return false;
                }
            });
        }

    }
    /**
     * Skipped while editing, so a reload cannot overwrite a reorder that doneClick has not yet
     * saved. Otherwise the list is emptied, refilled from DeviceManager for this adapter's
     * category and fully redrawn. An unknown category leaves the list empty.
     */
    public void refreshDevices(DeviceManager deviceManager) {
        if (!isEditing) {
            if (mDevices != null) {
                mDevices.clear();
            }
            //根据传进来的deviceType来设置mDevices的内容
            switch (deviceType) {
                case "Sensor":
                    mDevices.addAll(deviceManager.wtDevices());
                    break;
                case "Socket":
                    mDevices.addAll(deviceManager.wpDevices());
                    break;
                case "Light":
                    mDevices.addAll(deviceManager.wlDevices());
                    break;
            }
            this.notifyDataSetChanged();
        }
    }
    //设置ID
    @Override
    public long getItemId(int position) {
        // The stable id is the last four characters of the device id read as hexadecimal: an id
        // ending in "00A1" gives 161. The id must end in at least four hex digits, or substring or
        // parseInt throws. Two devices whose ids end in the same four characters get the same item
        // id.
        String id = mDevices.get(position).id;
        return Integer.parseInt(id.substring(id.length() - 4, id.length()), 16);
    }
    @Override
    public int getItemViewType(int position) {
        // Every row uses the default view type, so all holders come from the one layout inflated
        // in onCreateViewHolder.
        return super.getItemViewType(position);
    }

    private void setImageGrid(ImageView image, NexusDevice device) {
        int resId;
        // Maps the product code to a bundled default photo. Codes 04 to 09, 12 to 15 and 18 have
        // their own photos, and 19 reuses the 09 photo. Codes 11 and 91 to 99 share the wp01
        // photo, and 20 to 29 share wl01 except 23, which uses wl07. Any other code gets the 04
        // photo, and a null code throws in the string switch.
        switch (device.productCode) {
            case "04":
                resId = R.drawable.photo_default_wt04;
                break;
            case "05":
                resId = R.drawable.photo_default_wt05;
                break;
            case "06":
                resId = R.drawable.photo_default_wt06;
                break;
            case "07":
                resId = R.drawable.photo_default_wt07;
                break;
            case "08":
                resId = R.drawable.photo_default_wt08;
                break;
            case "09":
                resId = R.drawable.photo_default_wt09;
                break;
            case "12":
                resId = R.drawable.photo_default_wt12;
                break;
            case "13":
                resId = R.drawable.photo_default_wt13;
                break;
            case "14":
                resId = R.drawable.photo_default_wt14;
                break;
            case "15":
                resId = R.drawable.photo_default_wt15;
                break;
            case "18":
                resId =  R.drawable.photo_default_wt18;
                break;
            case "19":
                resId = R.drawable.photo_default_wt09;
                break;
            case "11":
            case "91":
            case "92":
            case "93":
            case "94":
            case "95":
            case "96":
            case "97":
            case "98":
            case "99":
                resId = R.drawable.photo_default_wp01;
                break;
            case "20":
                resId = R.drawable.photo_default_wl01;
                break;
            case "21":
                resId = R.drawable.photo_default_wl01;
                break;
            case "22":
                resId = R.drawable.photo_default_wl01;
                break;
            case "23":
                resId = R.drawable.photo_default_wl07;
                break;
            case "24":
                resId = R.drawable.photo_default_wl01;
                break;
            case "25":
                resId = R.drawable.photo_default_wl01;
                break;
            case "26":
                resId = R.drawable.photo_default_wl01;
                break;
            case "27":
                resId = R.drawable.photo_default_wl01;
                break;
            case "28":
                resId = R.drawable.photo_default_wl01;
                break;
            case "29":
                resId = R.drawable.photo_default_wl01;
                break;
            default:
                resId = R.drawable.photo_default_wt04;
        }
        // The chosen drawable is shown as the placeholder of a Glide request, center-cropped to
        // the current thumbnail size.
        Glide.with(mContext).load("").override(imageWidth,imageHeight).centerCrop().placeholder(resId).into(image);
    }

    /**
     * Hooks a drag helper can call on a holder when it is picked up and when it is released; this
     * holder only logs the pick-up.
     */
    public interface ItemTouchHelperViewHolder {
        void onItemSelected();
        void onItemClear();
    }

    /**
     * Looks up every card view once, so each bind reuses the references instead of searching the
     * layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        private ImageView thumbnail, lost, lowBattery, status, alarmBG;
        private ImageView mode, drag_handle, selected, power;
        private TextView title;
        private LinearLayout botLayout;
        private CardView cardView;

        public ViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.device_listitem_grid_logo);
            lost = (ImageView) view.findViewById(R.id.device_listitem_grid_lost);
            lowBattery = (ImageView) view.findViewById(R.id.device_listitem_grid_lowBattery);
            title = (TextView) view.findViewById(R.id.device_listitem_grid_device_title);
            status = (ImageView) view.findViewById(R.id.device_listitem_grid_status);
            alarmBG = (ImageView) view.findViewById(R.id.device_listitem_grid_alarmBG);
            mode = (ImageView) view.findViewById(R.id.device_listitem_grid_mode);
            drag_handle = (ImageView) view.findViewById(R.id.device_listitem_grid_drag_handle);
            botLayout = (LinearLayout) view.findViewById(R.id.device_listitem_grid_botLayout);
            selected = (ImageView) view.findViewById(R.id.device_listitem_grid_selected);
            power = (ImageView) view.findViewById(R.id.device_listitem_grid_power);

            cardView = (CardView) view.findViewById(R.id.device_listitem_device_layout_grid);

            thumbnail.setVisibility(View.VISIBLE);
            lowBattery.setVisibility(View.VISIBLE);
            title.setVisibility(View.VISIBLE);
            // Zero elevation removes the card shadow, and turning off corner overlap prevention
            // stops the card from adding inner padding for its rounded corners.
            cardView.setCardElevation(0);
            cardView.setPreventCornerOverlap(false);
        }

        @Override
        public void onItemSelected() {
            Log.v("RecyclerView","onItemSelected");
        }

        @Override
        public void onItemClear() {
        }
    }
    /**************其他***************/
    private void setMode (String value, String id) {
        // enable_flag is "0" only for OFF and "1" for every other mode. It is sent with the mode
        // name, the device id and the user id stored under USERID. On success the device list is
        // reloaded through DeviceManager and the grid is redrawn.
        String enable_flag = "0";
        if (!value.equals("OFF")) {
            enable_flag = "1";
        }
        API_Resources.setDeviceMode(aq, SPUtils.getString(mContext,"USERID"), id, enable_flag, value, new JsonCallback(mContext, false) {
            @Override
            protected void afterSuccess(String url, JSONObject result, AjaxStatus status) {
                super.afterSuccess(url, result, status);
                DeviceManager.getSharedManager().updateDeviceList();
                RecyclerAdapter.this.notifyDataSetChanged();
            }

            @Override
            protected void beforeFinish() {
                super.beforeFinish();
                if (!success) {
                    // A request that did not succeed is not sent again; the user is told it
                    // failed.
                    Toast.makeText(mContext, R.string.setFail, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * The device must be a NexusWPDevice, or the cast throws. The control code goes to the first
     * plug only, and that plug's status changes only after the server confirms: resData "01" means
     * on and any other value means off. A reply without resData raises a JSONException, which is
     * printed and leaves the status unchanged.
     */
    private void powerClick(final NexusDevice device, final String control) {
        if (((NexusWPDevice)device).plugs.size() != 0) {
            API_Resources.wpSetControl(aq, device.id, ((NexusWPDevice) device).plugs.get(0).id, control, new JsonCallback(mContext, false) {
                @Override
                public void callback(String url, JSONObject result, AjaxStatus status) {
                    super.callback(url, result, status);

                    try {
                        if (API_Resources.checkSuccess(result)){
                            if (result.getString("resData").equals("01")) {
                                ((NexusWPDevice)device).plugs.get(0).status = NexusDevice.DeviceStatus.DEVICE_STATUS_ON;
                            }else{
                                ((NexusWPDevice)device).plugs.get(0).status = NexusDevice.DeviceStatus.DEVICE_STATUS_OFF;
                            }
                            notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    /**
     * Same flow as powerClick for light devices: the device is cast to NexusWLDevice and the
     * command goes through the same wpSetControl request.
     */
    private void wlPowerClick(final NexusDevice device, final String control) {
        if (((NexusWLDevice)device).plugs.size() != 0) {
            API_Resources.wpSetControl(aq, device.id, ((NexusWLDevice)device).plugs.get(0).id, control, new JsonCallback(mContext, false) {
                @Override
                public void callback(String url, JSONObject result, AjaxStatus status) {
                    super.callback(url, result, status);

                    try {
                        if (API_Resources.checkSuccess(result)){
                            if (result.getString("resData").equals("01")) {
                                ((NexusWLDevice)device).plugs.get(0).status = NexusDevice.DeviceStatus.DEVICE_STATUS_ON;
                            }else{
                                ((NexusWLDevice)device).plugs.get(0).status = NexusDevice.DeviceStatus.DEVICE_STATUS_OFF;
                            }
                            notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Each mode setter turns its own mode on or off and the other two off. It then clears every
     * selection, so a new mode starts with nothing ticked.
     */
    public void setDelete (boolean isDelete) {
        isDeleting = isDelete;
        isEditing = false;
        isSharing = false;
        this.clearSharedFlag();
        this.notifyDataSetChanged();
    }
    /**
     * Turning editing on also makes the next bind attach the drag handle listeners.
     */
    public void setEdit (boolean isEdit) {
        isEditing = isEdit;
        isDeleting = false;
        isSharing = false;
        this.clearSharedFlag();
        this.notifyDataSetChanged();
    }
    public void setShare (boolean isShare) {
        isSharing = isShare;
        isEditing = false;
        isDeleting = false;
        this.clearSharedFlag();
        this.notifyDataSetChanged();

    }
    /**
     * Leaves every special mode and clears the selection; the delete dialog's callback calls it
     * after a delete.
     */
    public void normalMode() {
        isEditing = false;
        isSharing = false;
        isDeleting = false;
        this.clearSharedFlag();
        this.notifyDataSetChanged();
    }
    public void doneClick() {
        //编辑界面点击完成，触发mDevices改变了order，那取出mDevices到数组，并且更新到服务器，在把状态改成一般状态，
        if(isEditing){
            // Each device's seq is set to its index so the local models match the order sent; the
            // ids go in display order, for example [A, C, B] after dragging C above B. Afterwards
            // the current fragment is asked to return to normal mode, and the cast requires it to
            // be a Tag_fragment_base.
            String[] lists = new String[mDevices.size()];
            for (int i = 0; i < mDevices.size(); i++) {
                lists[i] = mDevices.get(i).id;
                mDevices.get(i).seq = i;
            }
            Log.v("recyclerAdapter","updateListOrder");
            DeviceManager.getSharedManager().updateListOrder(lists, LoadingDialog.Create(mContext));
            ((Tag_fragment_base)MenuActivity.getInstance().currentFrag).normalMode();
        }

        // Sharing and deleting end in dialogs, so those modes stay on until the dialog's callback
        // resets them.
        if (isSharing) {
            shareDevices();
        } else if(isDeleting) {
            // The category string selects the delete type; an unknown category does nothing.
            switch (deviceType) {
                case "Sensor":
                    deleteDevices(DeleteDialog.DELETE_TYPE.Sensors);
                    break;
                case "Socket":
                    deleteDevices(DeleteDialog.DELETE_TYPE.Sockets);
                    break;
                case "Light":
                    deleteDevices(DeleteDialog.DELETE_TYPE.Lights);
                    break;
            }
        }
    }

    /**************共享动作***************/

    private void shareDevices() {
        // Collects the devices with the shared flag set. With none selected, the host fragment
        // simply returns to normal mode.
        ArrayList<NexusDevice> shareDevices = new ArrayList<>();
        for (int i = 0; i <  mDevices.size(); i++) {
            if (mDevices.get(i).shared) {
                shareDevices.add( mDevices.get(i));
            }
        }

        Log.v("itemSelected", shareDevices.size() + "");

        if (shareDevices.size() == 0) {
            ((Tag_fragment_base)MenuActivity.getInstance().currentFrag).normalMode();
            return;
        }
        // Ids are joined with commas and no trailing comma: devices A1, B2 and C3 give "A1,B2,C3".
        String ShareDeviceIds = "";
        for( int i = 0; i < shareDevices.size(); i++) {
            ShareDeviceIds += shareDevices.get(i).id;
            if (i < shareDevices.size() - 1) {
                ShareDeviceIds += ",";
            }
        }
        // The dialog receives the count, the joined ids and the AQuery instance; once it reports a
        // completed share, the fragment leaves share mode.
        final ShareDeviceDialog shareDeviceDialog = new ShareDeviceDialog(shareDevices.size(), mContext, ShareDeviceIds, aq, new ShareDeviceDialog.DialogInterface() {
            @Override
            public void onShared () {
                ((Tag_fragment_base)MenuActivity.getInstance().currentFrag).normalMode();
            }
        });
        // The dismiss listener does nothing, so closing the dialog without sharing keeps share
        // mode and the current selection.
        shareDeviceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        shareDeviceDialog.show();
    }

    /**************删除动作***************/

    ArrayList<String> deleteDevices = new ArrayList<>();

    /**
     * Collects user_device_id rather than id for each selected device. The same list instance is
     * handed to every DeleteDialog and is cleared at the start of the next call. With nothing
     * selected, a toast is shown and delete mode stays on.
     */
    void deleteDevices(DeleteDialog.DELETE_TYPE type) {

        deleteDevices.clear();

        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).shared) {
                deleteDevices.add(mDevices.get(i).user_device_id);
            }
        }

        if (deleteDevices.size() == 0) {
            Toast.makeText(mContext, R.string.deviceList_no_device_selected, Toast.LENGTH_SHORT).show();
        } else {

            DeleteDialog deleteDialog = new DeleteDialog(mContext, aq, deleteDevices, type, new DeleteDialog.DialogInterface() {
                @Override
                public void onDelete() {

                    // The list is reloaded from the server, whose answer redraws the grid without
                    // the deleted devices. normalMode clears the selection flags.
                    DeviceManager.getSharedManager().updateDeviceList();
                    RecyclerAdapter.this.refreshDevices(DeviceManager.getSharedManager());

                    RecyclerAdapter.this.normalMode();

                    ((Tag_fragment_base) MenuActivity.getInstance().currentFrag).normalMode();
                }
            });
            deleteDialog.show();
        }
    }


    /**************共用方法***************/

    public void clearSharedFlag() {
        // Unticks every device. Every mode setter calls this, so a selection never carries over
        // into another mode.
        for (int i = 0; i < mDevices.size(); i++) {
            mDevices.get(i).shared = false;
        }
        this.notifyDataSetChanged();
    }

    /**
     * Implemented by the host to begin a drag for the holder whose handle was pressed down.
     */
    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }
}
