/*
 * Shows a list of places as an overlay, marks one as active and hands a choice to RoomFragment
 * before popping itself off the back stack. setHomeList can run before or after the view exists:
 * it refills arrayList and, once the adapter has been built, refreshes it. A tap at the position
 * just past the last place opens HomeSettingActivity, and a tap on the dimmed background only
 * closes the overlay.
 */
package hk.com.quavonex.netzhome.Fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.androidquery.AQuery;

import hk.com.quavonex.netzhome.Activity.HomeSettingActivity;
import hk.com.quavonex.netzhome.Adapter.HomeListAdapter;
import hk.com.quavonex.netzhome.Model.PlaceGroup;
import hk.com.quavonex.netzhome.R;

import java.util.ArrayList;

public class HomeListBubbleFragment extends Fragment {

    AQuery aq;
    ListView listView;
    Context mContext;
    ArrayList<PlaceGroup> arrayList;
    int activatedItem;
    HomeListAdapter homeListAdapter;

    public HomeListBubbleFragment() {
        // Required empty public constructor
    }

    /**
     * Clears and refills the same arrayList object, so repeated calls replace the contents of the
     * list handed to HomeListAdapter in onCreateView rather than swapping in a new list.
     */
    public void setHomeList(ArrayList<PlaceGroup> _homelist, int _activatedItem) {
        if (arrayList == null) {
            arrayList = new ArrayList<>();
        }
        arrayList.clear();
        arrayList.addAll(_homelist);
        activatedItem = _activatedItem;
        if (homeListAdapter != null) {
            homeListAdapter.setActivedItem(activatedItem);
            homeListAdapter.notifyDataSetChanged();
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContext = getActivity();
        aq = new AQuery(mContext);
        View view = inflater.inflate(R.layout.fragment_bubble_homelist, container, false);

        listView = (ListView) view.findViewById(R.id.bubble_bottom);
        homeListAdapter = new HomeListAdapter(getActivity(), R.layout.bubble_homelist_listitem_cell, arrayList, activatedItem);
        homeListAdapter.notifyDataSetChanged();
        listView.setAdapter(homeListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // A position equal to arrayList.size() is the row after the last place; with three
                // places, position 3 opens HomeSettingActivity.
                if (position == arrayList.size()) {
                    Log.v("position", ""+arrayList.size());
                    Intent intent = new Intent(mContext, HomeSettingActivity.class);
                    mContext.startActivity(intent);
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                } else {
                    try {

                        // The adapter is marked first so the list shows the new choice even if the
                        // RoomFragment call below fails.
                        homeListAdapter.setActivedItem(position);
                        homeListAdapter.notifyDataSetChanged();

                        ((RoomFragment) getFragmentManager().findFragmentByTag(RoomFragment.class.toString())).setActivatedItem(position);
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        ImageView imageView = (ImageView)view.findViewById(R.id.bubble_background_behind);
        imageView.setBackgroundColor(Color.parseColor("#99000000"));
        imageView.setOnClickListener(null);
        // Tapping the area behind the list closes the overlay without changing the active place.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
