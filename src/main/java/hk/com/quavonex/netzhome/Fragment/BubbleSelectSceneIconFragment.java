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

import hk.com.quavonex.netzhome.Activity.CreateSceneActivity;
import hk.com.quavonex.netzhome.Activity.SceneDetailActivity;
import hk.com.quavonex.netzhome.Model.Scene;
import hk.com.quavonex.netzhome.R;

/**
 * Picker for the scene icon, laid over the whole screen of CreateSceneActivity or
 * SceneDetailActivity. It sits on the framework back stack, so every exit pops it. Picking an icon
 * hands its index to the host's setIcon: CreateSceneActivity keeps it for the create request,
 * SceneDetailActivity sends it to the server.
 */
public class BubbleSelectSceneIconFragment extends Fragment {

    /**
     * Scene icons run from 0 to 7; Scene.getSceneIcon maps each to its drawable.
     */
    private static final int SCENE_ICON_COUNT = 8;

    public BubbleSelectSceneIconFragment() {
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
                if (getActivity() instanceof CreateSceneActivity) {
                    ((CreateSceneActivity) getActivity()).setIcon(position);
                } else if (getActivity() instanceof SceneDetailActivity) {
                    ((SceneDetailActivity) getActivity()).setIcon(position);
                }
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

    /**
     * One cell per scene icon; the position is the icon index.
     */
    private class IconAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return SCENE_ICON_COUNT;
        }

        @Override
        public Object getItem(int position) {
            return Scene.getSceneIcon(position);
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
            imageView.setImageResource(Scene.getSceneIcon(position));
            return imageView;
        }
    }
}
