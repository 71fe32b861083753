/*
 * Shows a list of received device IDs, each with a thumbnail and accept and reject buttons, and
 * sends the chosen reply to the server. getView fills each row and binds both buttons to that
 * row's position. ReplyReceivedDeviceViaInternet sends the request through API_Resources when the
 * device is online. When the reply succeeds, the ID is removed from the list the adapter shares
 * with its ArrayAdapter base, and the list is redrawn.
 */
package hk.com.quavonex.netzhome.Adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;

import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.Untils.LoadingDialog;
import hk.com.quavonex.netzhome.common.API_Resources;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceivedDeviceAdapter extends ArrayAdapter<String> {
    final String TAG = this.getClass().getSimpleName();
    private final Context mContext;
    private final String mUserId;
    private AQuery aq;
    /**
     * This is the same list given to super, so removing an entry here also removes it from the
     * rows the adapter shows.
     */
    private List<String> mDeviceIDs;

    public ReceivedDeviceAdapter(Context context, int resource, List<String> _DeviceIDs, String user_id) {
        super(context, resource, _DeviceIDs);
        mDeviceIDs = _DeviceIDs;
        mContext = context;
        mUserId = user_id;
        // One AQuery, built on the adapter's context, carries every accept and reject request.
        aq = new AQuery(mContext);
    }

    @Override
    public @NonNull
    View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        // device id at this position
        String device_id = getItem(position);

        ViewHolder holder;

        // A new row is inflated only when no recycled view is passed in. A recycled view already
        // holds its ViewHolder in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).
                    inflate(R.layout.received_device_list_item, null);

            holder = new ViewHolder();


            holder.Accept = (ImageView) convertView.findViewById(R.id.received_devices_accept);
            holder.Reject = (ImageView) convertView.findViewById(R.id.received_devices_reject);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.received_devices_thumbnail);

            holder.DeviceId = (TextView) convertView.findViewById(R.id.received_devices_id);

            convertView.setTag(holder);
        }
        try {

            // Read from the tag on every call, so a recycled row reuses the holder set up when it
            // was first inflated.
            holder = (ViewHolder) convertView.getTag();

            // rebind on every call so recycled rows act on their current position
            holder.Accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReplyReceivedDeviceViaInternet(true, position);
                }
            });
            holder.Reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReplyReceivedDeviceViaInternet(false, position);
                }
            });

            holder.DeviceId.setText(device_id);

            int ResId;
            // Characters 5 and 6 of the ID pick the thumbnail. For example, "ABCDE07XY" gives
            // "07", which maps to wt05_07. An ID shorter than 7 characters throws here, and the
            // catch below skips the thumbnail update.
            switch (device_id.substring(5, 7)) {
                case "04":
                    ResId = R.drawable.wt04;
                    break;
                case "05":
                    ResId = R.drawable.wt05_07;
                    break;
                case "06":
                    ResId = R.drawable.wt06;
                    break;
                case "07":
                    ResId = R.drawable.wt05_07;
                    break;
                case "08":
                    ResId = R.drawable.wt08;
                    break;
                case "09":
                    ResId = R.drawable.wt09;
                    break;
                case "10":
                    ResId = R.drawable.wt10;
                    break;
                case "11":
                    ResId = R.drawable.wp01;
                    break;
                case "12":
                    ResId = R.drawable.wt12;
                    break;
                case "13":
                    ResId = R.drawable.wt13;
                    break;
                case "14":
                    ResId = R.drawable.wt14;
                    break;
                case "15":
                    ResId = R.drawable.wt15;
                    break;
                case "17":
                    ResId = R.drawable.wt17;
                    break;
                case "18":
                    ResId = R.drawable.wt18;
                    break;
                case "19":
                    ResId = R.drawable.wt09;
                    break;
                case "21":
                    ResId = R.drawable.wl01;
                    break;
                case "22":
                    ResId = R.drawable.wl01;
                    break;
                case "23":
                    ResId = R.drawable.wl07;
                    break;
                case "92":
                    ResId = R.drawable.wp02;
                    break;
                case "93":
                    ResId = R.drawable.wp03;
                    break;
                case "94":
                    ResId = R.drawable.wp04;
                    break;
                case "96":
                    ResId = R.drawable.wp01;
                    break;
                // Any code not listed falls back to the same image as "04".
                default:
                    ResId = R.drawable.wt04;
                    break;
            }
            // Tints the thumbnail with the accent colour, whichever image is picked.
            holder.thumbnail.setColorFilter(ContextCompat.getColor(mContext, R.color.accent));
            // The chosen drawable is passed as Glide's placeholder, and it is forced to 200x200
            // and centre-cropped.
            Glide.with(mContext).load("")
                    .override(200, 200).centerCrop().placeholder(ResId).into(holder.thumbnail);
        } catch (Exception e) {
            // The error is only logged, and the row is still returned with whatever was set before
            // the failure.
            Log.i(TAG, e.getMessage());
        }
        return convertView;
    }

    /**
     * Does nothing when offline. No request is sent and no message is shown.
     */
    private void ReplyReceivedDeviceViaInternet(boolean isAccepted, int position) {

        if (API_Resources.isOnline(mContext)) {

            // The ID is read when the button is clicked, but the callback later removes by the
            // same index, so the list must not shift while the request is pending.
            final String device_id = mDeviceIDs.get(position);

            // AQuery shows the loading dialog while the request runs and passes the parsed JSON
            // reply to this callback.
            AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    try {
                        if (API_Resources.checkSuccess(object)) {
                            // Removes the entry only when checkSuccess accepts the reply.
                            // Otherwise the row stays, so the user can try again.
                            mDeviceIDs.remove(position);
                            notifyDataSetInvalidated();
                        }
                    } catch (JSONException e) {
                        // A JSON parsing error is shown as a toast and logged. Other errors are
                        // only logged.
                        Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        Log.i("Resources error", "device toogle failed. msg : " + e.getLocalizedMessage());
                    } catch (Exception e) {
                        Log.i("Resources error", "device toogle failed. msg : " + e.getMessage());
                    }
                }
            }.progress(LoadingDialog.Create(mContext));
            // Accept and reject use the same callback, so both remove the row on success.
            if (isAccepted) {
                API_Resources.acceptReceivedDevice(aq, mUserId, device_id, callback);
            } else {
                API_Resources.rejectReceivedDevice(aq, mUserId, device_id, callback);
            }

        }
    }

    /**
     * Caches the row's views so findViewById runs once per inflated row.
     */
    private class ViewHolder {
        ImageView thumbnail, Accept, Reject;
        TextView DeviceId;
    }
}
