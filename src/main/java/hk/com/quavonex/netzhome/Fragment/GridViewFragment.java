/*
 * Shows the device categories as swipeable pages in a CustomViewPager and keeps a tab bar, an
 * underline indicator and a five-slot action bar in step with the current page. onCreate picks the
 * page list from Common.AppID and fills MyPageAdapter before any view exists. onCreateView then
 * binds the pager, tabs and action bar through a ViewHolder and may jump to a page named by the
 * "deviceType" argument. Page selection, onResume and the first layout pass all go through
 * setCurrentItem or updateBtns, which read the current page as a Tag_fragment_base and apply its
 * btnArray. The action-bar buttons forward mode changes to that same current page.
 */
package hk.com.quavonex.netzhome.Fragment;

import UI.Layout_Tools.CustomViewPager;
import UI.Layout_Tools.UIListeners;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.UnderlinePageIndicator;

import hk.com.quavonex.netzhome.Activity.AlarmMessageActivity;
import hk.com.quavonex.netzhome.Activity.BeforePairActivity;
import hk.com.quavonex.netzhome.Activity.MenuActivity;
import hk.com.quavonex.netzhome.Model.Common;
import hk.com.quavonex.netzhome.Model.DeviceManager;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.Untils.LoadingDialog;
import hk.com.quavonex.netzhome.utils.SPUtils;

import java.util.ArrayList;

public class GridViewFragment extends Fragment {

    /**
     * Holds the views found in onCreateView. The actionBarBtns slots are indexed like the btnArray
     * flags applied in updateBtns, and tab_bar_icons is indexed by page position so that
     * setCurrentItem can tint the icon of the page on screen.
     */
    private class ViewHolder {
        CustomViewPager pager;
        UnderlinePageIndicator underlinePageIndicator;
        ArrayList<ImageView> tab_bar_icons;
        View actionBarBtns[];
        ImageView tab_socket, tab_light, tab_sensor, tab_camera;
        ImageView cam_button;

        public ViewHolder() {
            tab_bar_icons = new ArrayList<>();
            // Five slots, filled by initActionBar in the order add, edit, done label, reset and
            // alarm message; a slot holds null when the layout has no view with that id.
            actionBarBtns = new View [5];
        }
    }

    ViewHolder viewHolder;
    BottomSheetDialog mBottomSheetDialog;
    CameraFragment cameraFragment;
    GridFragment socket_fragment, light_fragment, sensor_fragment;
    Context mContext;
    /**
     * Set in onCreate and true only for the AppIDs that also get a Camera page, so initTabs binds
     * a tab to index 3 exactly when initGridFragments added a fourth page.
     */
    boolean iTHKCamera = false;
    private MyPageAdapter myPageAdapter;
    DeviceManager deviceManager;

    public static GridViewFragment newInstance() {
        return new GridViewFragment();
    }

    /**
     * Page order is the contract for the tab indices in initTabs and the deviceType switch in
     * onCreateView. AppID "111" gives Light(0) and Sensor(1). Any other AppID gives Socket(0),
     * Light(1) and Sensor(2), plus Camera(3) for 102/110/112/115. A reordering here must be
     * matched in both places.
     */
    private void initGridFragments() {
        // Pages are appended in order, so a page's index in the adapter list is its pager
        // position; AppID 111 yields two pages, other AppIDs three, or four with the camera.
        if (Common.AppID.equals("111")) {

            if (light_fragment == null) {
                light_fragment = new GridFragment();
                putArgsTofragments(light_fragment, "Light");
            }
            myPageAdapter.add(light_fragment);

            if (sensor_fragment == null) {
                sensor_fragment = new GridFragment();
                putArgsTofragments(sensor_fragment, "Sensor");
            }
            myPageAdapter.add(sensor_fragment);
        } else {
            if (socket_fragment == null) {
                socket_fragment = new GridFragment();
                putArgsTofragments(socket_fragment, "Socket");
            }
            myPageAdapter.add(socket_fragment);

            if (light_fragment == null) {
                light_fragment = new GridFragment();
                putArgsTofragments(light_fragment, "Light");
            }
            myPageAdapter.add(light_fragment);

            if (sensor_fragment == null) {
                sensor_fragment = new GridFragment();
                putArgsTofragments(sensor_fragment, "Sensor");
            }
            myPageAdapter.add(sensor_fragment);

            switch (Common.AppID) {
                case "102":
                case "110":
                case "112":
                case "115":
                    // Unlike the grid pages, the camera page is not checked against an existing
                    // field; a new CameraFragment is made on each call.
                    cameraFragment = new CameraFragment();
                    myPageAdapter.add(cameraFragment);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("onResume", "GridViewFragment");
        // Re-applies indicator position, tab tint, page mode and action-bar visibility for the
        // page on screen each time the fragment comes back to the foreground.
        setCurrentItem();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Must list the same AppIDs as the camera switch in initGridFragments, because iTHKCamera
        // decides whether initTabs wires the camera tab to page 3.
        switch (Common.AppID) {
            case "102":
            case "110":
            case "112":
            case "115":
                iTHKCamera = true;
                break;
            default:
                iTHKCamera = false;
                break;
        }
        deviceManager = DeviceManager.getSharedManager();
        // Uses the child fragment manager so the pages belong to this fragment; it is filled here,
        // before onCreateView gives it to the pager.
        myPageAdapter = new MyPageAdapter(getChildFragmentManager());
        initGridFragments();
    }

    /**
     * must call in onCreateView
     * @param view
     */
    private void initView(View view) {
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
        }
        viewHolder.pager = (CustomViewPager) view.findViewById(R.id.grid_viewPager);
        if (viewHolder.pager != null) {
            // Keeps one page on each side of the current one attached; pages farther away are
            // detached and come back through instantiateItem when they are reached again.
            viewHolder.pager.setOffscreenPageLimit(1);
            viewHolder.pager.setAdapter(myPageAdapter);
            // The page listener is registered in a posted runnable, so it only exists after the
            // current message has finished; the setCurrentItem done for the deviceType argument in
            // onCreateView happens before that and does not reach it.
            viewHolder.pager.post(new Runnable() {

                @Override
                public void run() {
                    viewHolder.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            try {
                                // Each newly selected page is pushed through setCurrentItem; any
                                // exception there is printed instead of leaving the pager
                                // callback.
                                setCurrentItem();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });

                }
            });
        }

        viewHolder.underlinePageIndicator = (UnderlinePageIndicator) view.findViewById(R.id.grid_indicator);
        if (viewHolder.underlinePageIndicator != null && viewHolder.pager != null) {
            viewHolder.underlinePageIndicator.setViewPager(viewHolder.pager);
            viewHolder.underlinePageIndicator.setSelectedColor(getResources().getColor(R.color.accent));
        }

        // Runs once after the first layout pass to set the action bar from the current page's
        // btnArray, then removes itself so later layouts do not reapply it.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        if (viewHolder.pager != null) {
                            updateBtns(((Tag_fragment_base) myPageAdapter.getItem(viewHolder.pager.getCurrentItem())).btnArray);
                        }

                        // removeOnGlobalLayoutListener exists from API 16 on; earlier versions
                        // only offer removeGlobalOnLayoutListener.
                        if (Build.VERSION.SDK_INT > 15) {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }

                });


        viewHolder.cam_button = (ImageView) view.findViewById(R.id.grid_cam_button);
        viewHolder.cam_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button acts only under AppID 112: it launches the named package when it is
                // installed, and otherwise opens that package's store page through an ACTION_VIEW
                // intent.
                if (Common.AppID.equals("112")) {
                    Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.tvTech.domosCam");
                    if (launchIntent != null) {
                        startActivity(launchIntent);
                    } else {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.tvTech.domosCam"));
                        startActivity(browserIntent);
                    }
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Syncs every page-dependent view to the pager's current index: moves the indicator, clears
     * all tab tints and tints the icon at that index, puts the page into normalMode, stores it as
     * MenuActivity's currentFrag and applies its btnArray. viewHolder is used without a null
     * check, so initView and initTabs must already have run.
     */
    void setCurrentItem() {
        if (viewHolder.underlinePageIndicator != null) {
            viewHolder.underlinePageIndicator.setCurrentItem(viewHolder.pager.getCurrentItem());
        }

        if (viewHolder.tab_bar_icons != null) {
            for (ImageView imageView : viewHolder.tab_bar_icons) {
                if (imageView != null) {
                    // A colour of 0 is fully transparent, and SRC_ATOP with a transparent source
                    // leaves the pixels as they are, which clears the tint of the previously
                    // selected tab.
                    imageView.setColorFilter(0);
                }
            }
            // SRC_ATOP paints the accent colour only where the icon is opaque, so the selected tab
            // keeps its shape; the lookup needs an icon at the current page's index.
            viewHolder.tab_bar_icons.get(viewHolder.pager.getCurrentItem()).setColorFilter(ContextCompat.getColor(mContext, R.color.accent), PorterDuff.Mode.SRC_ATOP);
        }

        if (viewHolder.pager != null && myPageAdapter != null) {
            ((Tag_fragment_base) myPageAdapter.getItem(viewHolder.pager.getCurrentItem())).normalMode();
            // currentFrag on the MenuActivity instance is overwritten with the current page on
            // each page change and on each resume.
            MenuActivity.getInstance().currentFrag = myPageAdapter.getItem(viewHolder.pager.getCurrentItem());
        }

        if (viewHolder.pager != null) {
            updateBtns(((Tag_fragment_base) myPageAdapter.getItem(viewHolder.pager.getCurrentItem())).btnArray);
        }
    }

    /**
     * Binds each tab to a fixed pager index and stores its icon in tab_bar_icons at that same
     * index, mirroring the page order of initGridFragments; under AppID 111 only the light and
     * sensor tabs are used, at 0 and 1.
     */
    void initTabs(View view) {
        viewHolder.tab_sensor = (ImageView) view.findViewById(R.id.tab_bar_sensor);
        viewHolder.tab_socket = (ImageView) view.findViewById(R.id.tab_bar_socket);
        viewHolder.tab_light = (ImageView) view.findViewById(R.id.tab_bar_light);
        viewHolder.tab_camera = (ImageView) view.findViewById(R.id.tab_bar_camera);

        if (!Common.AppID.equals("111")) {
            if (viewHolder.tab_socket != null) {
                viewHolder.tab_socket.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolder.pager.setCurrentItem(0);
                    }
                });
                // Icons are inserted at the page index so that tab_bar_icons.get(currentItem) in
                // setCurrentItem finds the tab of the page being shown.
                viewHolder.tab_bar_icons.add(0, viewHolder.tab_socket);
            }
            if (viewHolder.tab_light != null){
                viewHolder.tab_light.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolder.pager.setCurrentItem(1);
                    }
                });
                viewHolder.tab_bar_icons.add(1,viewHolder.tab_light);
            }

            if (viewHolder.tab_sensor != null) {
                viewHolder.tab_sensor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolder.pager.setCurrentItem(2);
                    }
                });
                viewHolder.tab_bar_icons.add(2,viewHolder.tab_sensor);
            }
            // Wired only when iTHKCamera is set, that is when page 3 exists; otherwise the camera
            // tab stays as the layout has it, with no listener.
            if (viewHolder.tab_camera != null && iTHKCamera) {
                viewHolder.tab_camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolder.pager.setCurrentItem(3);
                    }
                });
                viewHolder.tab_bar_icons.add(3,viewHolder.tab_camera);
            }
        } else {
            if (viewHolder.tab_light != null) {
                viewHolder.tab_light.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolder.pager.setCurrentItem(0);
                    }
                });
                viewHolder.tab_bar_icons.add(0,viewHolder.tab_light);
            }

            if (viewHolder.tab_sensor != null) {
                viewHolder.tab_sensor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolder.pager.setCurrentItem(1);
                    }
                });
                viewHolder.tab_bar_icons.add(1,viewHolder.tab_sensor);
            }
            // The 111 page list has no socket or camera page, so those tabs are hidden.
            if (viewHolder.tab_socket != null) {
                viewHolder.tab_socket.setVisibility(View.GONE);
            }
            if (viewHolder.tab_camera != null) {
                viewHolder.tab_camera.setVisibility(View.GONE);
            }
        }

    }


    /**
     * put arguments to the fragments
     *
     * @param fragment
     *            the Fragment object
     * @param deviceType
     *            Socket, Light or Sensor
     * */
    void putArgsTofragments(Fragment fragment, String deviceType) {
        // Arguments can only be set before a fragment is added, so an added fragment keeps the
        // arguments it has and only a log line is written.
        if (fragment.isAdded()) {
            Log.v("fragment", "isAdded");
        } else {
            // Copies the stored session values read through SPUtils, plus the category, into a new
            // Bundle for the page.
            Bundle globalData = new Bundle();
            globalData.putString("USERID", SPUtils.getString(getActivity(), "USERID"));
            globalData.putString("APPINTERVAL", SPUtils.getString(getActivity(), "APPINTERVAL"));
            globalData.putString("TOKEN", SPUtils.getString(getActivity(), "TOKEN"));
            globalData.putString("USERNAME", SPUtils.getString(getActivity(), "USERNAME"));
            globalData.putString("PASSWORD", SPUtils.getString(getActivity(), "PASSWORD"));
            globalData.putString("SAVED_DEVICE_LIST", SPUtils.getString(getActivity(), "SAVED_DEVICE_LIST"));
            globalData.putString("NICKNAME", SPUtils.getString(getActivity(), "NICKNAME"));
            // The same key name is read from this fragment's own arguments in onCreateView to
            // choose the starting page.
            globalData.putString("deviceType", deviceType);

            // only the keys are logged, the bundle holds the token and password
            Log.v("globaldata", globalData.keySet().toString());
            try {
                // If the package lookup fails, APPVERSION is left out of the bundle while every
                // other key is still set.
                globalData.putString("APPVERSION", getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            fragment.setArguments(globalData);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: initView creates the ViewHolder and pager that initTabs, initActionBar
        // and the page jump below all use.
        View view = inflater.inflate(R.layout.fragment_grid_view, container, false);
        initView(view);
        initTabs(view);
        initActionBar(view);
        // Maps the "deviceType" argument to a pager position using the page order of
        // initGridFragments, for example AppID 110 with "Sensor" opens page 2 and AppID 111 with
        // "Sensor" opens page 1; "Camera" always maps to 3 and any unknown type to 0.
        if (getArguments() != null && getArguments().getString("deviceType") != null) {
            String type = getArguments().getString("deviceType");
            Log.v("deviceType", type);
            if (type != null) {
                switch (type) {
                    case "Socket":
                        getPager().setCurrentItem(0);
                        break;
                    case "Light":
                        if (Common.AppID.equals("111")) {
                            getPager().setCurrentItem(0);
                        } else {
                            getPager().setCurrentItem(1);
                        }
                        break;
                    case "Sensor":
                        if (Common.AppID.equals("111")) {
                            getPager().setCurrentItem(1);
                        } else {
                            getPager().setCurrentItem(2);
                        }
                        break;
                    case "Camera":
                        getPager().setCurrentItem(3);
                        break;
                    default:
                        getPager().setCurrentItem(0);
                }
            }
        }
        Log.v("onCreateView", "GridViewFragment");

        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    public ViewPager getPager() {
        return viewHolder.pager;
    }

    /**
     * The cast holds because initView only stores a CustomViewPager; the bottom-sheet actions call
     * this with false while a grid page is in an edit, delete or share mode.
     */
    public void setPagingEnable(boolean enable) {
        ((CustomViewPager) getPager()).setPagingEnabled(enable);
    }

    /**
     * Fills the five slots in the fixed order that updateBtns and btnArray rely on, wires a
     * handler on each view that exists and then adds the UIListeners touch effect to the image
     * buttons.
     */
    private void initActionBar(View view) {
        viewHolder.actionBarBtns[0] = (AppCompatImageButton) view.findViewById(R.id.action_bar_addBtn);
        viewHolder.actionBarBtns[1] = (AppCompatImageButton) view.findViewById(R.id.action_bar_editBtn);
        viewHolder.actionBarBtns[2] = (TextView) view.findViewById(R.id.action_bar_done_textView);
        viewHolder.actionBarBtns[3] = (AppCompatImageButton) view.findViewById(R.id.action_bar_resetBtn);
        viewHolder.actionBarBtns[4] = (AppCompatImageButton) view.findViewById(R.id.action_bar_alarm_message);

        if (viewHolder.actionBarBtns[0] != null) {
            viewHolder.actionBarBtns[0].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, BeforePairActivity.class);
                    startActivity(intent);
                }
            });
        }

        if (viewHolder.actionBarBtns[1] != null) {
            viewHolder.actionBarBtns[1].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new dialog is built on every click; each of the three sheet actions sets
                    // the label of slot 2, switches the current page into the matching mode and,
                    // for a GridFragment, turns paging off so the page stays put.
                    mBottomSheetDialog = new BottomSheetDialog(mContext);
                    View sheetView = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet_layout, null);
                    sheetView.findViewById(R.id.bottom_sheet_editOrder).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((TextView) viewHolder.actionBarBtns[2]).setText(R.string.Done);
                            ((Tag_fragment_base) myPageAdapter.getItem(viewHolder.pager.getCurrentItem())).editMode();
                            // Paging is turned off only for GridFragment pages; a camera page
                            // leaves swiping on.
                            if (myPageAdapter.getItem(viewHolder.pager.getCurrentItem()) instanceof GridFragment) {
                                setPagingEnable(false);
                            }
                            mBottomSheetDialog.dismiss();
                        }
                    });
                    sheetView.findViewById(R.id.bottom_sheet_deleteDevice).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((TextView) viewHolder.actionBarBtns[2]).setText(R.string.Delete);
                            ((Tag_fragment_base) myPageAdapter.getItem(viewHolder.pager.getCurrentItem())).deleteMode();
                            mBottomSheetDialog.dismiss();
                            if (myPageAdapter.getItem(viewHolder.pager.getCurrentItem()) instanceof GridFragment) {
                                setPagingEnable(false);
                            }
                        }
                    });
                    sheetView.findViewById(R.id.bottom_sheet_shareDevice).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((TextView) viewHolder.actionBarBtns[2]).setText(R.string.Share);
                            ((Tag_fragment_base) myPageAdapter.getItem(viewHolder.pager.getCurrentItem())).shareMode();
                            mBottomSheetDialog.dismiss();
                            if (myPageAdapter.getItem(viewHolder.pager.getCurrentItem()) instanceof GridFragment) {
                                setPagingEnable(false);
                            }
                        }
                    });
                    mBottomSheetDialog.setContentView(sheetView);
                    mBottomSheetDialog.show();
                }
            });
        }

        if (viewHolder.actionBarBtns[2] != null) {
            viewHolder.actionBarBtns[2].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards the tap to the current page's doneBtnClicked, skipped while that
                    // page is detached.
                    if (!myPageAdapter.getItem(viewHolder.pager.getCurrentItem()).isDetached()) {
                        ((Tag_fragment_base) myPageAdapter.getItem(viewHolder.pager.getCurrentItem())).doneBtnClicked();
                    }
                }
            });
        }

        if (viewHolder.actionBarBtns[3] != null) {
            viewHolder.actionBarBtns[3].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh loading dialog is created for each tap and handed to
                    // resetDeviceAlarm.
                    deviceManager.resetDeviceAlarm(LoadingDialog.Create(getActivity()));
                }
            });
        }

        if (viewHolder.actionBarBtns[4] != null) {
            viewHolder.actionBarBtns[4].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the alarm message screen only when the shared DeviceManager exists and
                    // reports isInitCamera; otherwise the tap does nothing.
                    if (DeviceManager.getSharedManager() != null && DeviceManager.getSharedManager().isInitCamera()) {
                        Intent intent = new Intent(mContext, AlarmMessageActivity.class);
                        startActivity(intent);
                    }

                }
            });
        }
        // AppCompatImageButton is an ImageView, so the touch effect goes to slots 0, 1, 3 and 4
        // and not to the done TextView.
        for (View btn : viewHolder.actionBarBtns) {
            if (btn instanceof ImageView) {
                UIListeners.setBtnOnTouch(mContext, R.color.transparent_white2, (ImageView) btn);
            }
        }
    }


    /**
     * btns[i] switches actionBarBtns[i] between VISIBLE and GONE, so {true, true, false, false,
     * false} shows add and edit and hides the done label, reset and alarm; null slots are skipped.
     */
    public void updateBtns(boolean btns[]) {
        Log.v("btns", btns.toString());
        for (int i = 0; i < btns.length; i++) {
            if (viewHolder.actionBarBtns[i] != null) {
                viewHolder.actionBarBtns[i].setVisibility(btns[i] ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Serves pages from an ordered list whose index is the pager position; add only accepts
     * Tag_fragment_base, which the casts of getItem in this fragment depend on.
     */
    class MyPageAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> fragments;

        MyPageAdapter(FragmentManager fm) {
            super(fm);
            fragments = new ArrayList<Fragment>();
        }

        public void add(Tag_fragment_base fragment) {
            fragments.add(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * After a recreation the child manager gives back the pages it restored rather than the
         * new ones from getItem; those are kept, so getItem returns the pages on screen.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }



}
