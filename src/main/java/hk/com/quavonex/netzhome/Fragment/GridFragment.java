/*
 * Shows the devices of one type (sensor, socket or light, from the "deviceType" argument) as a
 * draggable grid, or a placeholder image when there are none. The list comes from DeviceManager in
 * onCreate and is reloaded through the adapter on resume, on return to normal mode and on each
 * "DeviceListUpdated" broadcast. Edit, share and delete modes are switched on the adapter, and
 * each mode also sets a five-slot btnArray that is pushed to the GridViewFragment found by tag.
 * Back leaves a special mode for normal mode, or finishes the activity when already in normal
 * mode.
 */
package hk.com.quavonex.netzhome.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.nshmura.snappysmoothscroller.LinearLayoutScrollVectorDetector;
import com.nshmura.snappysmoothscroller.SnapType;
import com.nshmura.snappysmoothscroller.SnappySmoothScroller;

import hk.com.quavonex.netzhome.Adapter.RecyclerAdapter;
import hk.com.quavonex.netzhome.Adapter.SimpleItemTouchHelperCallback;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.R;

import java.util.ArrayList;

public class GridFragment extends Tag_fragment_base implements RecyclerAdapter.OnStartDragListener{
    AQuery aq;
    /**
     * Rebuilt from the fragment arguments by initArguments in both onCreate and onCreateView.
     */
    Arguments arguments;
    GridLayoutManager gridLayoutManager;
    RecyclerAdapter adapter;
    ItemTouchHelper itemTouchHelper;
    /**
     * Replaced in onCreate by the manager's list for the type; this same object is passed to the
     * adapter, and refresh checks its size to choose between grid and placeholder.
     */
    ArrayList devices = new ArrayList();
    ViewHolder viewHolder;
    SimpleItemTouchHelperCallback mItemTouchHelper;
    DeviceListUpdatedReceiver receiver;//Broadcast Reciever for refreshing Devices list
    IntentFilter deviceListFilter;//Refreshing devices list filter
    DeviceManager manager;
    /**
     * "Sensor", "Socket" or "Light", or null when deviceType matches none of them; it is passed to
     * the adapter and used by normalMode to restore the buttons.
     */
    String mode;

    public static GridFragment newInstance() {
        return new GridFragment();
    }

    public GridFragment() {
        // Required empty public constructor
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = DeviceManager.getSharedManager();
        //Broadcast Reciever for refreshing Devices list
        IntentFilter deviceListFilter = new IntentFilter("DeviceListUpdated");
        receiver = new DeviceListUpdatedReceiver();
        // Registered on the activity, so it has to be unregistered there; onDestroy and onDetach
        // both do so.
        getActivity().registerReceiver(receiver, deviceListFilter);
        initArguments();
        if (getArguments() != null) {
            try {
                // A missing deviceType makes getString return null and this call throw
                // NullPointerException; it is caught, and the fragment starts with an empty list
                // and no mode.
                if (getArguments().getString("deviceType").equalsIgnoreCase("Sensor")) {
                    devices = manager.wtDevices();
                    mode = "Sensor";
                    // GridViewFragment.updateBtns reads these slots by position; sensors turn on
                    // the fourth slot, which sockets and lights leave off.
                    btnArray = new boolean[]{true, true, false, true, false};
                }
                if (getArguments().getString("deviceType").equalsIgnoreCase("Socket")) {
                    devices = manager.wpDevices();
                    mode = "Socket";
                    btnArray = new boolean[]{true, true, false, false, false};
                }
                if (getArguments().getString("deviceType").equalsIgnoreCase("Light")) {
                    devices = manager.wlDevices();
                    mode = "Light";
                    btnArray = new boolean[]{true, true, false, false, false};
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void normalMode() {
        super.normalMode();
        // Restores the per-type buttons set in onCreate, undoing the third-slot-only layout that
        // the special modes set.
        if (mode != null)
            switch (mode) {
                case "Sensor":
                    btnArray = new boolean[]{true, true, false, true, false};
                    break;
                case "Socket":
                    btnArray = new boolean[]{true, true, false, false, false};
                    break;
                case "Light":
                    btnArray = new boolean[]{true, true, false, false, false};
                    break;
            }
        if (adapter != null)
            adapter.normalMode();
        refresh();
        // GridViewFragment is found by its class name used as a tag; if it is absent, calling
        // updateBtns on null throws and is caught, and its buttons stay unchanged.
        try {
            ((GridViewFragment) getActivity().getSupportFragmentManager().findFragmentByTag(GridViewFragment.class.toString())).updateBtns(btnArray);
            ((GridViewFragment) getActivity().getSupportFragmentManager().findFragmentByTag(GridViewFragment.class.toString())).setPagingEnable(true);
            Log.v("onResume", mode);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (viewHolder == null)
            viewHolder = new ViewHolder();
        // Inflate the layout for this fragment
        initArguments();
        // The root view is inflated once and reused when the view is recreated, while the grid
        // manager, adapter and touch helper are rebuilt each time.
        if (viewHolder.rootView == null)
            viewHolder.rootView = inflater.inflate(R.layout.fragment_device_2, container, false);
        aq = new AQuery(viewHolder.rootView);

        viewHolder.no_device = (ImageView) viewHolder.rootView.findViewById(R.id.fragment2_no_device);
        viewHolder.rvDevice = (RecyclerView) viewHolder.rootView.findViewById(R.id.fragment2_recyclerview);
        if (viewHolder.rvDevice != null) {
            final DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Pixels divided by dots per inch gives physical width: 1080 px at 420 dpi is about
            // 2.57 inches, which gives 3 columns.
            double widthInches = dm.widthPixels / dm.xdpi;
            double heightInches = dm.heightPixels / dm.ydpi;
            Log.d("debug", "Screen inches : " + widthInches + heightInches);

            // Use 5 columns on screens wider than 4 inches, otherwise 3
            int spanCount = 3;
            if (widthInches > 4.0)
                spanCount = 5;
            // Scrolling to a position snaps the target item to the start of the grid.
            gridLayoutManager = new GridLayoutManager(getActivity(), spanCount) {
                @Override
                public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                    RecyclerView.SmoothScroller smoothScroller = new SnappySmoothScroller.Builder()
                            .setPosition(position)
                            .setSnapType(SnapType.START)
                            .setScrollVectorDetector(new LinearLayoutScrollVectorDetector(this))
                            .build(recyclerView.getContext());
                    startSmoothScroll(smoothScroller);
                }
            };

            adapter = new RecyclerAdapter(getActivity(), devices, mode, this);
            mItemTouchHelper = new SimpleItemTouchHelperCallback(adapter);
            // onStartDrag uses this helper, so drags can start only after onCreateView has found
            // the RecyclerView.
            itemTouchHelper = new ItemTouchHelper(mItemTouchHelper);
            itemTouchHelper.attachToRecyclerView(viewHolder.rvDevice);
            viewHolder.rvDevice.setAdapter(adapter);
            viewHolder.rvDevice.setLayoutManager(gridLayoutManager);
        }
        return viewHolder.rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // A fragment gets onDestroy before onDetach, so this call normally unregisters; the
            // call in onDetach then finds no registered receiver, and the IllegalArgumentException
            // it throws is caught.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs non-null arguments; only AppInterval has a default, "6000", and the other fields stay
     * null when their keys are absent.
     */
    protected void initArguments() {
        arguments = new Arguments();
        arguments.UserId = getArguments().getString("USERID");
        arguments.Token = getArguments().getString("TOKEN");
        arguments.Username = getArguments().getString("USERNAME");
        arguments.Password = getArguments().getString("PASSWORD");
        arguments.AppInterval = getArguments().getString("APPINTERVAL", "6000");
        arguments.AppVersionCode = getArguments().getString("APPVERSION");
        arguments.SavedDeviceList = getArguments().getString("SAVED_DEVICE_LIST");
    }

    protected class Arguments {
        String UserId;
        String Token;
        String Username;
        String Password;
        String AppInterval;
        String AppVersionCode;
        String SavedDeviceList;
    }


    private class DeviceListUpdatedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every "DeviceListUpdated" broadcast redraws the grid and then reloads the list
            // through refresh.
            if (adapter != null)
                adapter.notifyDataSetChanged();
            refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
        deviceListFilter = new IntentFilter("DeviceListUpdated");
    }

    /**
     * Does nothing before onCreateView has built the adapter. Otherwise it reloads through
     * adapter.refreshDevices and shows the grid or the placeholder according to devices.size(),
     * the list the adapter was built with.
     */
    private void refresh() {
        if (adapter != null) {
            adapter.refreshDevices(manager);
            if (devices.size() > 0) {
                if (viewHolder.rvDevice != null)
                    viewHolder.rvDevice.setVisibility(View.VISIBLE);
                if (viewHolder.no_device != null)
                    viewHolder.no_device.setVisibility(View.GONE);
            } else {
                if (viewHolder.rvDevice != null)
                    viewHolder.rvDevice.setVisibility(View.GONE);
                if (viewHolder.no_device != null)
                    viewHolder.no_device.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void editMode() {
        super.editMode();
        // With no devices, edit mode is not entered and the buttons do not change.
        if (devices.size() != 0) {
            if (adapter != null)
                adapter.setEdit(true);
            // All three special modes use the same layout, with only the third slot on.
            btnArray = new boolean[]{false, false, true, false, false};
            try {
                ((GridViewFragment) getActivity().getSupportFragmentManager().findFragmentByTag(GridViewFragment.class.toString())).updateBtns(btnArray);
                updateBtn(btnArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void shareMode() {
        super.shareMode();
        // Unlike edit mode, share mode and delete mode are entered even when the list is empty.
        if (adapter != null) {
            adapter.setShare(true);
            adapter.notifyDataSetChanged();
        }
        btnArray = new boolean[]{false, false, true, false, false};
        try {
            ((GridViewFragment) getActivity().getSupportFragmentManager().findFragmentByTag(GridViewFragment.class.toString())).updateBtns(btnArray);
            updateBtn(btnArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteMode() {
        super.deleteMode();
        if (adapter != null)
            adapter.setDelete(true);
        btnArray = new boolean[]{false, false, true, false, false};
        try {
            ((GridViewFragment) getActivity().getSupportFragmentManager().findFragmentByTag(GridViewFragment.class.toString())).updateBtns(btnArray);
            updateBtn(btnArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void doneBtnClicked() {
        super.doneBtnClicked();
        // Completing the current mode is handed to the adapter's doneClick.
        if (adapter != null)
            adapter.doneClick();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the adapter through OnStartDragListener; itemTouchHelper is null until
        // onCreateView has built the grid.
        itemTouchHelper.startDrag(viewHolder);
    }

    private class ViewHolder {
        View rootView;
        RecyclerView rvDevice;
        ImageView no_device;
    }

    @Override
    public void onBackPress() {
        super.onBackPress();
        // editMode, shareMode and deleteMode are flags from the base class; in any of them, back
        // returns to normal mode instead of closing the screen.
        if (!editMode && !shareMode && !deleteMode)
            getActivity().finish();
        else
            normalMode();
    }
}
