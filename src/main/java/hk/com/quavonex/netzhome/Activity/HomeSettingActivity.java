/*
 * Shows the saved place groups in a vertical list that can be reordered by dragging, and sends the
 * new order to the API when the user confirms. The edit button turns drag mode on, and the text
 * button saves the order and turns it off. A successful order update then reloads the list. While
 * the screen is resumed, a self-rescheduling runnable asks the API for the list every 14 seconds,
 * but skips the request while isDragging is set. Each list reply refills the one homeList instance
 * that the adapter also holds.
 */
package hk.com.quavonex.netzhome.Activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import hk.com.quavonex.netzhome.Adapter.HomeSettingListAdapter;
import hk.com.quavonex.netzhome.Adapter.SimpleItemTouchHelperCallback;
import hk.com.quavonex.netzhome.Api.QuavonexAPI;
import hk.com.quavonex.netzhome.Model.PlaceGroup;
import hk.com.quavonex.netzhome.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class HomeSettingActivity extends LocalizationActivity implements QuavonexAPI.Callback, HomeSettingListAdapter.OnStartDragListener {

    Context mContext;
    AQuery aq;
    LinearLayoutManager linearLayoutManager;
    QuavonexAPI quavonexAPI;
    /**
     * The adapter keeps this same list instance, so it is only ever refilled in place with clear
     * and addAll; assigning a new list would leave the adapter showing stale data.
     */
    ArrayList<PlaceGroup> homeList = new ArrayList<PlaceGroup>();
    HomeSettingListAdapter homeSettingListAdapter;
    SimpleItemTouchHelperCallback mItemTouchHelper;
    ItemTouchHelper itemTouchHelper;
    /**
     * True from an edit-button tap until the order is confirmed or the update succeeds; while set,
     * the periodic refresh skips reloading so a server reply cannot overwrite an unsaved drag
     * order.
     */
    boolean isDragging;
    ViewHolder viewHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_setting);

        mContext = this;
        aq = new AQuery(mContext);
        quavonexAPI = new QuavonexAPI(aq, mContext, this);

        if(homeList==null)
            homeList= new ArrayList<PlaceGroup>();

        // Seeds the list from whatever the API object already holds, before any network reply;
        // onSuccess replaces it later.
        homeList.addAll(quavonexAPI.getPlaceGroups());
        homeSettingListAdapter = new HomeSettingListAdapter(mContext, homeList,this);
        //Assign your view
        if(viewHolder==null)
            viewHolder = new ViewHolder();

        viewHolder.recyclerView = (RecyclerView) findViewById(R.id.home_setting_recyclerView);
        viewHolder.editBtn = (ImageView) findViewById(R.id.home_setting_editBtn);
        viewHolder.backBtn = (ImageView) findViewById(R.id.home_setting_backBtn);
        viewHolder.textBtn = (TextView) findViewById(R.id.home_setting_textBtn);

        if (viewHolder.recyclerView != null) {
            viewHolder.recyclerView.setHasFixedSize(true);

            //Set the RecyclerView to LayoutManager for vertically scrolling
            linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
            viewHolder.recyclerView.setLayoutManager(linearLayoutManager);

            // The callback wraps the adapter so drag gestures move its items; itemTouchHelper is
            // only created when the recycler view exists, and onStartDrag relies on it.
            mItemTouchHelper = new SimpleItemTouchHelperCallback(homeSettingListAdapter);
            itemTouchHelper = new ItemTouchHelper(mItemTouchHelper);
            itemTouchHelper.attachToRecyclerView(viewHolder.recyclerView);

            viewHolder.recyclerView.setAdapter(homeSettingListAdapter);
        }

        if(viewHolder.backBtn != null){
            viewHolder.backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        if(viewHolder.editBtn != null){
            viewHolder.editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Enters drag mode: the adapter is told, and the edit icon is swapped for the
                    // text button that saves the order.
                    isDragging = true;
                    homeSettingListAdapter.setIsDragging(isDragging);

                    Log.v("isDragging","" + isDragging);
                    viewHolder.textBtn.setVisibility(View.VISIBLE);
                    viewHolder.editBtn.setVisibility(View.GONE);
                }
            });
        }

        if(viewHolder.textBtn != null){
            viewHolder.textBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Sends homeList in its current, drag-reordered order; drag mode ends locally
                    // at once and again on the onUpdatePlaceOrder success, which also reloads the
                    // list.
                    quavonexAPI.updatePlaceGroupOrder(homeList);

                    isDragging = false;
                    homeSettingListAdapter.setIsDragging(isDragging);

                    viewHolder.textBtn.setVisibility(View.GONE);
                    viewHolder.editBtn.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the chosen language to the default locale and base resources on every resume,
        // then starts polling.
        Locale locale = getCurrentLanguage();
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        startRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is not in front; onResume starts it again.
        stopRefresh();
    }

    @Override
    public void onSuccess(QuavonexAPI.QuavonexAPICallback successCode) {
        switch (successCode){
            // List reply: refill the shared list in place and redraw every row.
            case onListPlace:
                homeList.clear();
                homeList.addAll(quavonexAPI.getPlaceGroups());
                homeSettingListAdapter.notifyDataSetChanged();
                break;
            // Order saved: leave drag mode and fetch the list again so the rows show the server's
            // order.
            case onUpdatePlaceOrder:
                isDragging = false;
                homeSettingListAdapter.setIsDragging(isDragging);

                quavonexAPI.listPlaceGroup();
                break;
            default:
                break;
        }

    }

    @Override
    public void onSuccessWithJson(QuavonexAPI.QuavonexAPICallback successCode, JSONObject jsonObject) {

    }

    @Override
    public void onFail(QuavonexAPI.QuavonexAPICallback failCode) {
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Runs once, then reposts itself 14000 ms (14 s) later; removing any pending copy first keeps
     * at most one in the queue. The reschedule happens even when the fetch is skipped for
     * dragging.
     */
    Runnable refreshHomeListRunnable = new Runnable() {
        @Override
        public void run() {
            if(!isDragging)
                quavonexAPI.listPlaceGroup();

            AQUtility.removePost(refreshHomeListRunnable);
            AQUtility.postDelayed(refreshHomeListRunnable, 14000L);
        }
    };

    public void startRefresh() {
        // Clearing before posting makes the first run immediate and stops repeated resumes from
        // stacking several polling loops.
        AQUtility.removePost(refreshHomeListRunnable);
        AQUtility.post(refreshHomeListRunnable);
    }

    public void stopRefresh() {
        AQUtility.removePost(refreshHomeListRunnable);
    }

    private class ViewHolder{
        RecyclerView recyclerView;
        ImageView editBtn;
        ImageView backBtn;
        TextView textBtn;
    }
}
