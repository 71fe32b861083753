/*
 * Binds a list of history records to rows that show a status dot and label, the record's time, and
 * a date header. The label and dot depend on the device type code read from the device id and on
 * the record's status. A header appears only on the first row of each calendar day and reads
 * "today" for the current day. The adapter keeps the caller's list object, so changes to it show
 * only after a notify call.
 */
package hk.com.quavonex.netzhome.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.quavonex.netzhome.Fragment.DeviceHistory;
import hk.com.quavonex.netzhome.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class HistoryRecyclerAdapter extends RecyclerView.Adapter<HistoryRecyclerAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<DeviceHistory.HistoryRecord> histories;
    /**
     * Only the characters at index 5 and 6 are read, so the id must be at least 7 characters long
     * or substring throws when a row with a status is bound.
     */
    private String deviceId;

    @Override
    public int getItemCount() {
        return histories.size();

    }

    public HistoryRecyclerAdapter(Context context, String _deviceId, ArrayList<DeviceHistory.HistoryRecord> _histories) {
        super();
        mContext = context;
        histories = _histories;
        deviceId = _deviceId;
    }

    @Override
    public int getItemViewType(int position) {
        // The default type is returned for every position, so all rows share one view type and one
        // layout.
        return super.getItemViewType(position);
    }

    @Override
    public HistoryRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        LayoutInflater li = LayoutInflater.from(context);

        // Passing the parent with attachToRoot false gives the row the parent's layout params, and
        // RecyclerView attaches the row itself.
        View v = li.inflate(R.layout.history_list_item, viewGroup, false);

        return new HistoryRecyclerAdapter.ViewHolder(v);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView alert_type;
        private TextView time;
        private ImageView image;
        private TextView group_date;
        private RelativeLayout group_date_layout;

        public ViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.history_listitem_image);
            alert_type = (TextView) itemView.findViewById(R.id.history_listitem_status);
            time = (TextView) itemView.findViewById(R.id.history_listitem_date);
            group_date = (TextView) itemView.findViewById(R.id.history_listitem_group_date);
            group_date_layout = (RelativeLayout) itemView.findViewById(R.id.history_listitem_group_date_layout);

        }
    }

    /**
     * Returns false past the end of the list, and true for any non-null status, even an empty one.
     */
    private boolean checkStatus(int position) {
        if (histories.size() <= position)
            return false;
        else
            return histories.get(position).getStatus() == null ? false : true;
    }

    private boolean checkTime(int position) {
        if (histories.size() <= position)
            return false;
        else
            return histories.get(position).getTime() == null ? false : true;
    }

    @Override
    public void onBindViewHolder(HistoryRecyclerAdapter.ViewHolder viewHolder, int position) {

        // Missing status or time keeps the row's space, but a missing time collapses the header
        // layout.
        viewHolder.image.setVisibility(checkStatus(position) ? View.VISIBLE : View.INVISIBLE);
        viewHolder.alert_type.setVisibility(checkStatus(position) ? View.VISIBLE : View.INVISIBLE);
        viewHolder.group_date.setVisibility(checkTime(position) ? View.VISIBLE : View.INVISIBLE);
        viewHolder.time.setVisibility(checkTime(position) ? View.VISIBLE : View.INVISIBLE);
        viewHolder.group_date_layout.setVisibility(checkTime(position) ? View.VISIBLE : View.GONE);


        // A null or empty status sets neither label nor dot here.
        if (histories.get(position).getStatus() != null && !histories.get(position).getStatus().isEmpty())
            // characters 5-7 of the device id hold the device type code
            switch (deviceId.substring(5, 7)) {
                case "06": {

                    String status = histories.get(position).getStatus();
                    int alert = -1;

                    // The match is exact and case-sensitive, so any other string leaves alert at
                    // -1, which sets only the generic label and keeps the dot the holder already
                    // had.
                    switch (status) {
                        case "ON":
                            alert = 0;
                            break;
                        case "OFF":
                            alert = 1;
                            break;
                    }

                    switch (alert) {

                        case 0: {
                            viewHolder.alert_type.setText(R.string.history_open);
                            viewHolder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.dot_red));
                            break;
                        }
                        case 1: {
                            viewHolder.alert_type.setText(R.string.history_close);
                            viewHolder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.dot_green));
                            break;
                        }
                        default: {
                            viewHolder.alert_type.setText(R.string.Alert);
                            break;
                        }

                    }
                    break;
                }

                // Every other device type gets the generic alert label and a green dot, whatever
                // the status says.
                default: {

                    viewHolder.alert_type.setText(R.string.Alert);
                    viewHolder.image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.dot_green));
                    break;
                }

            }


        // The time string only decides whether this block runs, and the text shown is always
        // formatted from getDate().
        if (histories.get(position).getTime() != null && !histories.get(position).getTime().isEmpty() && histories.get(position).getDate() != null) {
            Date date = histories.get(position).getDate();

            // The pattern gives 12-hour time, so 14:05:09 is shown as "02:05:09 PM". Locale.US
            // keeps the AM/PM marker in English.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa", Locale.US);
            String timeStamp = sdf.format(date);

            viewHolder.time.setText(timeStamp);

            // Suppose rows 0 and 1 fall on the same day and row 2 on the day before. Row 0 gets a
            // header, row 1 has its header hidden, and row 2 gets a header again.
            if (position == 0 || checkPreviousDate(position)) {

                sdf = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                timeStamp = sdf.format(date);
                Date now = new Date();

                // The day strings are compared in the default time zone, so any time on the
                // current calendar day counts as today.
                if (sdf.format(now).equals(timeStamp))
                    viewHolder.group_date.setText(R.string.today);
                else
                    viewHolder.group_date.setText(timeStamp);

            } else {
                viewHolder.group_date_layout.setVisibility(View.GONE);
            }


        }

        Log.v("getItemCount", "" + histories.size());
    }

    /**
     * Compares the formatted day of this row with the day of the row above it. It returns false
     * when either date is null, which hides the header.
     */
    private boolean checkPreviousDate(int position) {

        if (position == 0)
            return true;

        Date latestDate = histories.get(position - 1).getDate();
        Date date = histories.get(position).getDate();
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.US);

        if (latestDate != null && date != null) {

            String sampleDate = sdf.format(latestDate);
            String compareDate = sdf.format(date);

            if (!sampleDate.equals(compareDate))
                return true;
            else
                return false;
        }

        return false;
    }
}
