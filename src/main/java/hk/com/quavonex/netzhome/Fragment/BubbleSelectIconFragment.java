package hk.com.quavonex.netzhome.Fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.quavonex.netzhome.Activity.RoomDetailActivity;
import hk.com.quavonex.netzhome.Model.PlaceGroupRoom;
import hk.com.quavonex.netzhome.R;

/**
 * Picker for the room icon, laid over the whole screen of RoomDetailActivity. It sits on the
 * framework back stack, so every exit pops it. Picking an icon hands its type number to the
 * host's setIcon, which sends it to the server.
 */
public class BubbleSelectIconFragment extends Fragment {

    /**
     * Room types run from 0 to 15; PlaceGroupRoom.getRoomIcon maps each to its drawable.
     */
    private static final int ROOM_ICON_COUNT = 16;

    public BubbleSelectIconFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bubble_select_icon, container, false);

        GridView gridView = (GridView) view.findViewById(R.id.bubble_select_icon_grid);
        gridView.setAdapter(new IconAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(position);
                getActivity().getFragmentManager().popBackStack();
            }
        });

        // The backdrop and Cancel both close the picker without a change.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getFragmentManager().popBackStack();
            }
        };
        ImageView background = (ImageView) view.findViewById(R.id.bubble_select_icon_background);
        background.setOnClickListener(close);
        TextView cancel = (TextView) view.findViewById(R.id.bubble_select_icon_cancel);
        cancel.setOnClickListener(close);

        return view;
    }

    protected int iconCount() {
        return ROOM_ICON_COUNT;
    }

    protected int icon(int position) {
        return PlaceGroupRoom.getRoomIcon(position);
    }

    protected void pick(int position) {
        ((RoomDetailActivity) getActivity()).setIcon(position);
    }

    /**
     * One cell per icon; the position is the room type number or the scene icon index.
     */
    private class IconAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return iconCount();
        }

        @Override
        public Object getItem(int position) {
            return icon(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.bubble_select_icon_cell, parent, false);
            }
            imageView.setImageResource(icon(position));
            return imageView;
        }
    }
}
