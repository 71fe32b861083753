/*
 * The adapter type picks one fixed label table, and each row's position is its choice value. A tap
 * stores that position through setActivedItem, which redraws every row. The host reads the choice
 * back with getActived. No list is passed in: the row count is the length of the chosen table.
 */
package hk.com.quavonex.netzhome.Adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.quavonex.netzhome.R;

/**
 * Single-choice list for one group of a scene action. PowerSetting has the rows On and Off;
 * ModeSetting has Alert, Chime, Silent and Off, in the order ALERT, SAFE, SILENT, OFF that
 * SceneActionActivity maps to and from. A tap makes that row the active one.
 */
public class SceneActionTypeAdapter extends RecyclerView.Adapter<SceneActionTypeAdapter.ViewHolder> {

    private Context mContext;
    /**
     * This is an index into labels. It is not checked, so a value outside 0 to labels.length - 1
     * leaves every row unticked.
     */
    private int activedItem;
    private int[] labels;

    private static final int[] PowerLabels = new int[]{
            R.string.bubble_on,
            R.string.bubble_off
    };

    /**
     * The positions are the values getActived returns. For example, 2 means Silent and 3 means
     * Off.
     */
    private static final int[] ModeLabels = new int[]{
            R.string.bubble_alert,
            R.string.bubble_chime,
            R.string.bubble_silent,
            R.string.bubble_off
    };

    public SceneActionTypeAdapter(Context context, int _activedItem, AdapterType adapterType) {
        mContext = context;
        activedItem = _activedItem;
        switch (adapterType) {
            case PowerSetting:
                labels = PowerLabels;
                break;
            case ModeSetting:
                labels = ModeLabels;
                break;
        }
    }

    /**
     * Marks the row and redraws the list.
     */
    public void setActivedItem(int _activedItem) {
        activedItem = _activedItem;
        // A full redraw is needed so the previously ticked row is rebound and loses its tick;
        // notifying only the new row would leave two ticks.
        notifyDataSetChanged();
    }

    public int getActived() {
        return activedItem;
    }

    @Override
    public int getItemCount() {
        // This gives 2 rows for PowerSetting and 4 for ModeSetting.
        return labels.length;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.scene_action_type_listitem, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.title.setText(labels[position]);

        // Both states are set because holders are recycled.
        if (position == activedItem) {
            holder.title.setTextColor(ContextCompat.getColor(mContext, R.color.accent));
            holder.tick.setVisibility(View.VISIBLE);
        } else {
            holder.title.setTextColor(ContextCompat.getColor(mContext, R.color.darkerGrey));
            holder.tick.setVisibility(View.INVISIBLE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens rather than taken from the bound one,
                // so it reflects the row's current place. If the holder is being removed it is
                // RecyclerView.NO_POSITION (-1), and then no row is ticked.
                setActivedItem(holder.getAdapterPosition());
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView tick;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.scene_action_type_listitem_title);
            tick = (ImageView) itemView.findViewById(R.id.scene_action_type_listitem_tick);
        }
    }

    public enum AdapterType {
        PowerSetting,
        ModeSetting
    }
}
