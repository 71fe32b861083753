/*
 * Shows a mode picker over a snapshot of its own layout so the user can set one device's alarm
 * mode. onCreate resolves the device from the user and device IDs passed to newInstance. Once the
 * first layout pass has run, the view is copied into the background image and ModeBubble fills the
 * list with four modes, highlighting the device's current one. Tapping a row sends that mode
 * through setMode, which on success closes the bubble and asks DeviceManager to refresh devices;
 * the cancel label only pops the back stack.
 */
package hk.com.quavonex.netzhome.Fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.mobeta.android.dslv.DragSortListView;

import hk.com.quavonex.netzhome.Adapter.AlarmModeAdapter;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.Model.NexusDevice;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.Untils.JsonCallback;
import hk.com.quavonex.netzhome.common.API_Resources;
import hk.com.quavonex.netzhome.utils.SPUtils;

import java.util.ArrayList;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONObject;

public class BubbleModeFragment extends Fragment {

    private static final String ARG_PARAM1 = "USERID";
    private static final String ARG_PARAM2 = "DEVICEID";

    private String mode;

    String UserId;
    String DeviceId;
    NexusDevice device;
    DragSortListView dragSortListView;

    AQuery aq;
    /**
     * Row of the current mode, 0 to 3, passed to the adapter for highlighting; it stays at its
     * previous value (0 at first) when the mode matches no case.
     */
    int activatedItem;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     */
    public static BubbleModeFragment newInstance(String param1, String param2) {
        BubbleModeFragment fragment = new BubbleModeFragment();
        Bundle args = new Bundle();
        // These keys are the ones read back in onCreate.
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public BubbleModeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            UserId = getArguments().getString(ARG_PARAM1);
            DeviceId = getArguments().getString(ARG_PARAM2);
            // Looked up once here; ModeBubble reads the device later, after layout.
            device  = DeviceManager.getSharedManager().getDeviceByID(DeviceId);
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        aq = new AQuery(getActivity());

        final View view = inflater.inflate(R.layout.fragment_bubble, container, false);

        final View Bubble = view;
        // Setup that needs drawn views waits for the first global layout, since before it the view
        // has no size to copy.
        Bubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Copies what the fragment view has drawn into a new bitmap, which becomes the
                // backdrop image.
                BubbleModeFragment.this.getView().setDrawingCacheEnabled(true);
                Bitmap backgroundBitmap = Bitmap.createBitmap(view.getDrawingCache());

                ImageView imageView = (ImageView) view.findViewById(R.id.bubble_background_behind);
                imageView.setImageBitmap(backgroundBitmap);

                // The background colour is drawn behind the bitmap, not over it.
                imageView.setBackgroundColor(Color.parseColor("#66666666"));

                imageView.setOnClickListener(null);

                // The listener removes itself so the snapshot and the list setup run once; API 16
                // added removeOnGlobalLayoutListener, and older versions only have the old name.
                if (Build.VERSION.SDK_INT > 15) {
                    Bubble.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    Bubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                dragSortListView = (DragSortListView) view.findViewById(R.id.bubble_bottom);
                // The list view is assigned only here, so ModeBubble must run after this line.
                BubbleModeFragment.this.ModeBubble();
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

    /**
     * Blurs the image view's current content into itself off the main thread and fades the result
     * in over 1000 ms; the tint has alpha 66 out of 255.
     */
    public void BlurBackground(ImageView imageView) {

        Blurry.with(getActivity())
                .radius(10)
                .sampling(2)
                .color(Color.argb(66, 200, 200, 200))
                .async()
                .animate(1000)
                .capture(imageView).into(imageView);

    }


    /**
     * "OFF" sends value "0" and every other mode sends "1". On failure, beforeFinish tells the user
     * and the bubble stays open; the mode is not sent again.
     */
    void setMode(String mode){

        String value = "1";

        if (mode.equals("OFF")){
            value = "0";
        }

        // The user ID is read from stored preferences under "USERID", not from the UserId field,
        // and the mode name is sent along with its 0/1 value.
        API_Resources.setDeviceMode(this.aq, SPUtils.getString(getActivity(), "USERID"), this.DeviceId, value, mode, new JsonCallback(this.getActivity(), false){
            protected void afterSuccess(String url, JSONObject json, AjaxStatus status) {
                super.afterSuccess(url, json, status);
                // Closes the bubble at once, then asks DeviceManager to refresh devices so the new
                // mode is picked up.
                getActivity().getFragmentManager().popBackStackImmediate();
                DeviceManager.getSharedManager().updateDeviceList();
                Log.v("aftersuccess", "aftersuccess");
            }

            @Override
            protected void beforeFinish(){
                super.beforeFinish();
                if (!success) {
                    Toast.makeText(aq.getContext(), R.string.setFail, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void ModeBubble(){

        // Maps the device's mode to the highlighted row; for example,
        // DEVICE_INDIVIDUAL_MODE_SILENT gives row 2. Any exception during this setup, such as a
        // null device, is caught and ignored, leaving the list and cancel label without handlers.
        try{

            //For Selected Item
            switch (device.individualMode) {
                case DEVICE_INDIVIDUAL_MODE_ALERT:
                    activatedItem = 0;
                    break;
                case DEVICE_INDIVIDUAL_MODE_SAFE:
                    activatedItem = 1;
                    break;
                case DEVICE_INDIVIDUAL_MODE_SILENT:
                    activatedItem = 2;
                    break;
                case DEVICE_INDIVIDUAL_MODE_OFF:
                    activatedItem = 3;
                    break;
                default:
                    break;
            }

            Log.v("deviceId", device.id);
            Log.v("mode", device.individualMode.toString());


            // Label order must match the positions in the click handler below: row 1 is labelled
            // Chime Mode and sends SAFE.
            ArrayList<String> modelist = new ArrayList<>();
            modelist.add("Alert Mode");
            modelist.add("Chime Mode");
            modelist.add("Silent Mode");
            modelist.add("Off Mode");

            alarmAdapter = new AlarmModeAdapter(getActivity(), R.layout.bubble_listitem_cell, modelist, activatedItem);
            dragSortListView.setAdapter(alarmAdapter);

            dragSortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions outside 0 to 3 send nothing.
                    switch (position){
                        case 0:
                            setMode("ALERT");
                            break;
                        case 1:
                            setMode("SAFE");
                            break;
                        case 2:
                            setMode("SILENT");
                            break;
                        case 3:
                            setMode("OFF");
                            break;
                    }
                }
            });


            // The cancel label is looked up in the activity's views, not in this fragment's view.
            // popBackStack here is asynchronous, unlike the immediate pop after a successful send.
            TextView Cancel = (TextView) getActivity().findViewById(R.id.bubble_cacnel);
            Cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().getFragmentManager().popBackStack();
                }
            });
        } catch (Exception e){}
    }


    /**
     * Built in ModeBubble from the four labels and activatedItem.
     */
    AlarmModeAdapter alarmAdapter;

}
