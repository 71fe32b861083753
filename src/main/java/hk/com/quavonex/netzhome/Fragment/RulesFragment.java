/*
 * Shows a vertical list of rules through an adapter that starts with an empty list. An item touch
 * helper lets the user reorder the list by drag, and the adapter starts each drag through
 * onStartDrag. A panel above the list is sized to a share of the display height.
 */
package hk.com.quavonex.netzhome.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import hk.com.quavonex.netzhome.Adapter.RulesListAdapter;
import hk.com.quavonex.netzhome.Adapter.SimpleItemTouchHelperCallback;
import hk.com.quavonex.netzhome.R;

import java.util.ArrayList;

public class RulesFragment extends Fragment implements RulesListAdapter.OnStartDragListener{

    Context mContext;
    RulesListAdapter ifThenAdapter;
    ViewHolder viewHolder;
    SimpleItemTouchHelperCallback mItemTouchHelper;
    ItemTouchHelper itemTouchHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mContext = getActivity();
        viewHolder = new ViewHolder();
        View v = inflater.inflate(R.layout.fragment_rules, container, false);
        viewHolder.linearLayout = (LinearLayout)v.findViewById(R.id.fragment_if_then_coming_soon);
        viewHolder.recyclerView = (RecyclerView)v.findViewById(R.id.if_then_recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        viewHolder.recyclerView.setLayoutManager(linearLayoutManager);
        // Starts empty, and nothing in this class adds items to it.
        ifThenAdapter = new RulesListAdapter(mContext,new ArrayList<>(),this);
        mItemTouchHelper = new SimpleItemTouchHelperCallback(ifThenAdapter);
        itemTouchHelper = new ItemTouchHelper(mItemTouchHelper);
        itemTouchHelper.attachToRecyclerView(viewHolder.recyclerView);
        viewHolder.recyclerView.setAdapter(ifThenAdapter);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The panel takes 35 percent of the display height; for example, a 1920-pixel-high display
        // gives it 672 pixels.
        viewHolder.linearLayout.getLayoutParams().height = (int)(dm.heightPixels*0.35f);
        return v;
    }

    /**
     * Called by the adapter to start moving a row through the helper attached in onCreateView.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }
    private class ViewHolder{
        LinearLayout linearLayout;
        RecyclerView recyclerView;
    }
}
