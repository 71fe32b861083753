/*
 * Shows a mode bubble over the current screen. onCreateView requests the user's mode with getMode
 * and shows a modal progress spinner. On the first layout pass it copies a snapshot of the
 * fragment's view into the background image under a translucent grey. When the reply arrives,
 * afterSuccess passes it to ModeBubble. ModeBubble maps the mode to one of two active rows, fills
 * the list, and wires the rows to setMode("SAFE") or setMode("OFF") and the Cancel label to
 * closing the bubble. getMode reads USERID from the fragment arguments, while setMode reads it
 * from SPUtils.
 */
package hk.com.quavonex.netzhome.Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import hk.com.quavonex.netzhome.Activity.MenuActivity;
import hk.com.quavonex.netzhome.Adapter.MasterModeAdapter;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.Untils.JsonCallback;
import hk.com.quavonex.netzhome.Untils.LoadingDialog;
import hk.com.quavonex.netzhome.common.API_Resources;
import hk.com.quavonex.netzhome.utils.SPUtils;

import java.util.ArrayList;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class BubbleFragment extends Fragment {
    /**
     * Created in onCreateView and dismissed in the getMode callback on success or on failure.
     */
    ProgressDialog dialog;
    DragSortListView dragSortListView;
    MasterModeAdapter alarmAdapter;


    public BubbleFragment() {
        // Required empty public constructor

    }

    /**
     * The row MasterModeAdapter marks as active. An unrecognised mode leaves its earlier value,
     * which starts at 0.
     */
    int activatedItem;
    AQuery aq;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        aq = new AQuery(getActivity());
        final View view = inflater.inflate(R.layout.fragment_bubble_notification, container, false);
        // The reply is handled in ModeBubble, which uses dragSortListView, so the list is found
        // before the request: the reply may come before the first layout pass.
        dragSortListView = (DragSortListView) view.findViewById(R.id.bubble_bottom);
        getMode();

        final View rootView = view;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Turns on the drawing cache of the whole fragment view and copies it with
                        // createBitmap, so the background shows the view as first laid out.
                        BubbleFragment.this.getView().setDrawingCacheEnabled(true);
                        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
                        ImageView bubbleBackgroundImageView = (ImageView) view.findViewById(R.id.bubble_background_behind);
                        bubbleBackgroundImageView.setImageBitmap(bitmap);
                        bubbleBackgroundImageView.setBackgroundColor(Color.parseColor("#66666666"));
                        bubbleBackgroundImageView.setOnClickListener(null);
                        // removeOnGlobalLayoutListener exists only from API 16, so older versions
                        // use the older removal method. Removing the listener makes the snapshot
                        // happen once.
                        if (Build.VERSION.SDK_INT > 15) {
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        dragSortListView = (DragSortListView) view.findViewById(R.id.bubble_bottom);
                    }
                });
        // Modal spinner with a transparent window. It cannot be cancelled and is dismissed when
        // getMode gets its reply.
        dialog = ProgressDialog.show(getActivity(), null, null, true);
        dialog.setCancelable(false);
        dialog.setMessage(null);
        // ColorDrawable(0) is fully transparent, so only the custom progress layout shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.progressdialog_trans);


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
     * Blurs the image asynchronously at radius 10 with sampling 2 and a light grey tint, fading in
     * over 1000 ms, and draws the result back into the same ImageView.
     */
    public void BlurBackground(ImageView iv) {
        Blurry.with(getActivity()).radius(10).sampling(2).color(Color.argb(66, 200, 200, 200)).async().animate(1000).capture(iv).into(iv);
    }

    /**
     * Sends the mode only when the device is online; offline, nothing happens. A LoadingDialog
     * shows while the request runs, and on success the framework FragmentManager's back stack is
     * popped.
     */
    void setMode(String mode) {
        if (API_Resources.isOnline(this.getActivity())) {
            API_Resources.updateUserMode(aq, SPUtils.getString(getActivity(), "USERID"), mode, new JsonCallback(this.getActivity(), false) {
                @Override
                protected void afterSuccess(String url, JSONObject jo, AjaxStatus status) {
                    super.afterSuccess(url, jo, status);
                    Log.v("mode", jo.toString());
                    Log.v("id", SPUtils.getString(getActivity(), "USERID"));
                    getActivity().getFragmentManager().popBackStack();
                }
            }.progress(LoadingDialog.Create(getActivity())));
        }
    }

    /**
     * Requests the mode again. The progress dialog is not shown again.
     */
    public void retry2() {
        getMode();
    }

    public void getMode() {


        API_Resources.getUserMode(aq, getArguments().getString("USERID"), new JsonCallback(getActivity(), false) {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
                try {
                    // A failed check, no reply or an exception closes the dialog and tells the
                    // user, as ModeSettingActivity does; the request is not sent again.
                    if (API_Resources.checkSuccess(object)) {
                        dialog.dismiss();
                    } else {
                        // Throwing here lets a failed check and an exception share the same
                        // dismiss-and-toast path. The HTTP status code goes in the message.
                        throw new JSONException("no reply: " + status.getCode());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dialog.dismiss();
                    Toast.makeText(aq.getContext(), R.string.network_not_connected, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected void afterSuccess(String url, JSONObject jo, AjaxStatus status) {
                super.afterSuccess(url, jo, status);
                ModeBubble(url, jo, status);
            }

            @Override
            protected void beforeFinish() {
                super.beforeFinish();
            }
        });
    }

    private void ModeBubble(String url, JSONObject jo, AjaxStatus status) {
        try {
            // The reply must hold resData.mode. A missing key throws and is caught at the end of
            // the method.
            String mode = jo.getJSONObject("resData").getString("mode");
            int modenum = 0;
            // Mode strings map to numbers, and the numbers to rows. ALERT, SAFE and SILENT all
            // mark row 0, and OFF marks row 1. An unknown string gives -1, which no case of the
            // second switch matches.
            switch (mode) {
                case "ALERT":
                    modenum = 0;
                    break;
                case "SAFE":
                    modenum = 1;
                    break;
                case "SILENT":
                    modenum = 2;
                    break;
                case "OFF":
                    modenum = 3;
                    break;
                default:
                    modenum = -1;
            }
            switch (modenum) {
                case 0:
                    activatedItem = 0;
                    break;
                case 1:
                    activatedItem = 0;
                    break;
                case 2:
                    activatedItem = 0;
                    break;
                case 3:
                    activatedItem = 1;
                    break;
            }
            // The order of the menu rows must match the positions handled in onItemClick.
            ArrayList menuList = new ArrayList<String>();
            menuList.add("Device Preset Setting");
            menuList.add("All Device Off");
            alarmAdapter = new MasterModeAdapter(getActivity(), R.layout.bubble_notification_listitem_cell, menuList, activatedItem);
            dragSortListView.setAdapter(alarmAdapter);
            dragSortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Row 0 sends SAFE and row 1 sends OFF. The bubble is then popped at once,
                    // without waiting for setMode's reply.
                    switch (position) {
                        case 0:
                            setMode("SAFE");
                            break;
                        case 1:
                            setMode("OFF");
                            break;
                    }
                    getActivity().getSupportFragmentManager().popBackStackImmediate();

                }
            });
            // Cancel is looked up in the activity's view hierarchy, and the cast below requires
            // the host to be a MenuActivity. Clearing mode_select_open there records that the
            // selector is closed.
            TextView Cancel = (TextView) getActivity().findViewById(R.id.bubble_cacnel);
            Cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MenuActivity) getActivity()).mode_select_open = false;
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                }
            });

        } catch (Exception e) {

        }
    }
}
