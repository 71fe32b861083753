/*
 * Shows the rooms of one selected home in a two-column grid, and lets the user switch home, add
 * rooms, reorder them by drag and delete a selection. A runnable posted on resume calls refresh
 * every 30 seconds, and refresh asks the API for the home list. The onListPlace callback stores
 * that list and calls setActivatedItem, which requests the selected home's rooms and loads its
 * image; onListRoom then copies the rooms into the list the adapter shows. The isEditing and
 * isDeleting flags are set from the bottom sheet and cleared by normalMode; they block refresh and
 * decide what the text button sends. Views are found in onViewCreated, and every callback that
 * touches them reads viewHolder, so that lookup has to have happened first.
 */
package hk.com.quavonex.netzhome.Fragment;

import UI.Layout_Tools.UIListeners;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import hk.com.quavonex.netzhome.Activity.AddRoomActivity;
import hk.com.quavonex.netzhome.Activity.HomeSettingActivity;
import hk.com.quavonex.netzhome.Activity.MenuActivity;
import hk.com.quavonex.netzhome.Adapter.RoomListAdapter;
import hk.com.quavonex.netzhome.Adapter.SimpleItemTouchHelperCallback;
import hk.com.quavonex.netzhome.Api.QuavonexAPI;
import hk.com.quavonex.netzhome.Model.Common;
import hk.com.quavonex.netzhome.Model.PlaceGroup;
import hk.com.quavonex.netzhome.Model.PlaceGroupRoom;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.utils.DeleteDialog;
import hk.com.quavonex.netzhome.utils.MyProgressDialog;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class RoomFragment extends Tag_fragment_base implements RoomListAdapter.OnStartDragListener, QuavonexAPI.Callback, View.OnClickListener {

    Context mContext;
    RoomListAdapter roomListAdapter;
    /**
     * Backing list handed to the adapter in initRecyclerView. onListRoom clears and refills this
     * same instance instead of replacing it, so the adapter keeps showing the current rooms.
     */
    ArrayList<PlaceGroupRoom> room_list = new ArrayList<>();
    AQuery aq;
    FragmentManager fragmentManager;
    /**
     * Static, so it is shared by every instance of this fragment. Each onCreateView replaces it
     * with a client whose callbacks go to the newest instance.
     */
    private static QuavonexAPI quavonexAPI;
    /**
     * Homes from the last onListPlace, and null until the first one arrives; every click handler
     * that indexes it by activatedItem depends on this list.
     */
    ArrayList<PlaceGroup> placeGroups;
    /**
     * Index into placeGroups of the home being shown. onListPlace resets it to 0 when it no longer
     * fits the list.
     */
    int activatedItem = 0;
    /**
     * Placeholder shown when a home has no usable image; onCreateView picks it by app id.
     */
    int backgroundResId = R.drawable.device_background;
    ViewHolder viewHolder;
    BottomSheetDialog mBottomSheetDialog;
    boolean isEditing, isDeleting;
    SimpleItemTouchHelperCallback mItemTouchHelper;
    ItemTouchHelper itemTouchHelper;
    MyProgressDialog myProgressDialog;
    /**
     * Stores the index even when it is out of range, but requests rooms and updates the title and
     * image only when placeGroups has an entry at that index. The rooms arrive later through
     * onListRoom. Example: with three homes, setActivatedItem(3) stores 3 and changes nothing on
     * screen. For the image, a path naming an existing non-empty file is loaded; a null path, a
     * missing file or an empty file shows the placeholder.
     */
    public void setActivatedItem(int _activatedItem){
        activatedItem = _activatedItem;
        if(placeGroups != null && placeGroups.size()>0 && placeGroups.size() > activatedItem) {
            quavonexAPI.listPlaceGroupRoom(placeGroups.get(activatedItem).getId());
            viewHolder.homeText.setText(placeGroups.get(activatedItem).getName());
            String path = placeGroups.get(activatedItem).getImage();
            if(path != null) {
                File file = new File(path);
                if(file.exists() && file.length() != 0){
                    // A SimpleTarget sets the bitmap directly, so no centerCrop is applied to real
                    // images.
                    // An earlier placeholder load on the view is cancelled first.
                    Glide.clear(viewHolder.homeImage);
                    Glide.with(mContext).load(path).asBitmap().dontAnimate().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            viewHolder.homeImage.setImageBitmap(resource);
                        }
                    });
                    Log.v("glide",path);
                } else {
                    // The empty model gives Glide nothing to load, so the view is left showing the
                    // placeholder drawable with centerCrop.
                    Glide.with(mContext).load("").centerCrop().placeholder(backgroundResId).dontAnimate().into(viewHolder.homeImage);
                }
            } else{
                Glide.with(mContext).load("").centerCrop().placeholder(backgroundResId).dontAnimate().into(viewHolder.homeImage);
            }
        }
    }
    /**
     * Empty: no result that carries JSON is used by this screen.
     */
    @Override
    public void onSuccessWithJson(QuavonexAPI.QuavonexAPICallback successCode, JSONObject jsonObject) {

    }
    /**
     * Reschedules itself 30000 ms (30 s) after each run. Removing any pending copy first keeps
     * only one queued, so runs are not doubled. onResume posts it at once and onPause removes it,
     * so polling happens only while the fragment is resumed.
     */
    Runnable refreshHomeRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
            AQUtility.removePost(refreshHomeRunnable);
            AQUtility.postDelayed(refreshHomeRunnable, 30000);
        }
    };
    /**
     * Dispatches on which API call succeeded; codes not listed here are ignored.
     */
    @Override
    public void onSuccess(QuavonexAPI.QuavonexAPICallback successCode) {
        Log.v("onSuccess",""+successCode);
        switch (successCode) {
            // The rooms are read from the API object, not passed in, and copied into room_list.
            // Example: zero rooms hides the grid and shows the add panel with the add-room prompt;
            // one or more rooms hides the panel and shows the grid.
            case onListRoom:{
                hideProgressDialog();
                room_list.clear();
                for (PlaceGroupRoom placeGroupRoom : quavonexAPI.getRooms()) {
                    room_list.add(placeGroupRoom);
                }
                if(room_list != null && room_list.size() == 0){
                    viewHolder.addLayout.setVisibility(View.VISIBLE);
                    viewHolder.addLayout_text.setText(R.string.room_addRoom_add);
                    viewHolder.recyclerView.setVisibility(View.GONE);
                } else {
                    viewHolder.addLayout.setVisibility(View.GONE);
                    viewHolder.recyclerView.setVisibility(View.VISIBLE);
                }
                roomListAdapter.notifyDataSetChanged();
                break;
            }
            // Replaces placeGroups with the API's list. If the stored index no longer fits, for
            // example it was 2 and only two homes remain, it falls back to 0 before
            // setActivatedItem runs. With no homes, the title is blanked and the add panel prompts
            // for a home; setActivatedItem then does nothing because its size check fails.
            case onListPlace:{
                hideProgressDialog();
                if(placeGroups == null) {
                    placeGroups = new ArrayList<>();
                }
                placeGroups = quavonexAPI.getPlaceGroups();
                if(placeGroups != null && placeGroups.size() > activatedItem){
                    viewHolder.homeText.setText(placeGroups.get(activatedItem).getName());
                }else{
                    activatedItem = 0;
                }
                if(placeGroups == null || placeGroups != null && placeGroups.size() == 0){
                    viewHolder.homeText.setText("");
                    viewHolder.addLayout.setVisibility(View.VISIBLE);
                    viewHolder.addLayout_text.setText(R.string.home_addHome_add);
                    viewHolder.recyclerView.setVisibility(View.GONE);
                    Log.v("placeGroups","null");
                }
                // Every home-list refresh reloads the rooms and image of the selected home.
                setActivatedItem(activatedItem);
                break;
            }
            // The new order is saved, so reorder mode ends and the normal buttons return.
            case onUpdateRoomOrder:{
                Log.v("onUpdateRoomOrder","onUpdateRoomOrder");
                normalMode();
                Toast.makeText(mContext, R.string.room_detail_update_success, Toast.LENGTH_SHORT).show();
                break;
            }
            // Reloads the selected home's rooms so the deleted ones leave the grid. It reads
            // placeGroups at activatedItem, so a home list must already be loaded.
            case onDeleteRoom:
                quavonexAPI.listPlaceGroupRoom(placeGroups.get(activatedItem).getId());
                Toast.makeText(mContext, R.string.room_detail_update_success, Toast.LENGTH_SHORT).show();
                break;
            // Any non-null image path is loaded here; only a null path falls back to the
            // placeholder.
            case onViewPlace:
                String path = placeGroups.get(activatedItem).getImage();
                if(path != null) {
                    // An earlier placeholder load on the view would put the placeholder back when
                    // it ends, so it is cancelled first.
                    Glide.clear(viewHolder.homeImage);
                    Glide.with(mContext).load(path).asBitmap().dontAnimate().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            viewHolder.homeImage.setImageBitmap(resource);
                        }
                    });
                    Log.v("glide",path);
                } else{
                    Glide.with(mContext).load("").centerCrop().placeholder(backgroundResId).dontAnimate().into(viewHolder.homeImage);
                }
                break;
        }
    }
    @Override
    public void onFail(QuavonexAPI.QuavonexAPICallback failCode) {
        showProgressDialog();
    }

    /**
     * Does nothing when no dialog has been created yet.
     */
    private void hideProgressDialog() {
        if(myProgressDialog != null){
            myProgressDialog.dismiss();
        }
    }

    private void showProgressDialog() {
        // A new dialog is created on every call, so the one before it is dismissed first and
        // hideProgressDialog closes the only one showing.
        hideProgressDialog();
        myProgressDialog = new MyProgressDialog(mContext);
        myProgressDialog.show();
        myProgressDialog.setProgressBarVisibility(View.VISIBLE);
        myProgressDialog.changeDialogTitle("");
        // The dialog can be closed with back but not by a touch outside it.
        myProgressDialog.setCanceledOnTouchOutside(false);
        myProgressDialog.setCancelable(true);
    }

    /**
     * Only inflates the layout and sets up the API client and placeholder; the views are looked up
     * later in onViewCreated. App ids 112 and 115 use the home background as placeholder, and
     * every other id uses the device background.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_room, container, false);
        aq = new AQuery(getContext());
        mContext = getActivity();
        fragmentManager = getFragmentManager();
        quavonexAPI = new QuavonexAPI(aq, mContext, this);
        switch (Common.AppID){
            case "112" :
            case "115" :
                backgroundResId = R.drawable.home_background;
                break;
            default:
                backgroundResId = R.drawable.device_background;
                break;
        }
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        // Kept across view re-creations, so initRoomsLayout reassigns its fields each time.
        if(viewHolder == null)
            viewHolder = new ViewHolder();
        // Registers this fragment as the activity's current one.
        MenuActivity.getInstance().currentFrag = this;
        initRoomsLayout();
        initListener();
        initRecyclerView();
    }

    private void initListener() {
        viewHolder.homeText.setOnClickListener(this);
        viewHolder.addBtn.setOnClickListener(this);
        viewHolder.addLayout.setOnClickListener(this);
        viewHolder.textBtn.setOnClickListener(this);
        viewHolder.settingBtn.setOnClickListener(this);
    }

    /**
     * Looks the views up in the whole activity hierarchy, not only in this fragment's inflated
     * view. The settings and add buttons get a transparent-gray touch highlight.
     */
    private void initRoomsLayout() {
        viewHolder.nickname = (TextView)getActivity().findViewById(R.id.fragment_room_username);
        viewHolder.homeText = (TextView)getActivity().findViewById(R.id.fragment_room_homeText);
        viewHolder.addBtn = (ImageView)getActivity().findViewById(R.id.fragment_room_addBtn);
        viewHolder.homeImage = (ImageView) getActivity().findViewById(R.id.background_image);
        viewHolder.addLayout = (LinearLayout)getActivity().findViewById(R.id.fragment_room_add_layout);
        viewHolder.addLayout_text = (TextView) getActivity().findViewById(R.id.fragment_room_add_layout_text);
        viewHolder.textBtn = (TextView)getActivity().findViewById(R.id.fragment_room_textBtn);
        viewHolder.settingBtn = (ImageView)getActivity().findViewById(R.id.fragment_room_settingBtn);
        viewHolder.recyclerView = (RecyclerView)getActivity().findViewById(R.id.fragment_room_recyclerView);
        UIListeners.setBtnOnTouch(mContext,R.color.transparent_gray, viewHolder.settingBtn, viewHolder.addBtn);
    }

    /**
     * Builds a two-column grid over room_list. The item touch helper is built on the adapter and
     * handles the drags that onStartDrag begins. Change animations are turned off, so
     * notifyDataSetChanged redraws items without a cross-fade.
     */
    private void initRecyclerView() {
        // The grid takes no part in nested scrolling with a parent.
        viewHolder.recyclerView.setNestedScrollingEnabled(false);
        viewHolder.recyclerView.setVerticalScrollBarEnabled(false);
        viewHolder.recyclerView.setHorizontalScrollBarEnabled(false);
        roomListAdapter = new RoomListAdapter(getContext(), room_list, this);
        RecyclerView.LayoutManager layoutManager =  new GridLayoutManager(getContext(), 2);
        viewHolder.recyclerView.setLayoutManager(layoutManager);
        if(roomListAdapter != null) {
            mItemTouchHelper = new SimpleItemTouchHelperCallback(roomListAdapter);
            itemTouchHelper = new ItemTouchHelper(mItemTouchHelper);
            itemTouchHelper.attachToRecyclerView(viewHolder.recyclerView);
            viewHolder.recyclerView.setAdapter(roomListAdapter);
        }
        RecyclerView.ItemAnimator animator = viewHolder.recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            Log.v("SimpleItemAnimator","setSupportsChangeAnimations");
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
    }

    public RoomFragment() {

    }
    public static RoomFragment newInstance() {
        return new RoomFragment();
    }

    /**
     * Switches the adapter to its edit display. isEditing is not set here; only the bottom sheet's
     * reorder entry sets it.
     */
    @Override
    public void editMode() {
        super.editMode();
        roomListAdapter.setEdit(true);
    }

    /**
     * Back leaves reorder or delete mode first, or closes the home picker. Otherwise it finishes
     * the activity.
     */
    @Override
    public void onBackPress() {
        super.onBackPress();
        if(isEditing || isDeleting){
            normalMode();
        } else if(fragmentManager.findFragmentById(R.id.container) instanceof HomeListBubbleFragment){
            // The home picker lies on top: back closes it.
            fragmentManager.popBackStack();
        } else{
            getActivity().finish();
        }
    }

    /**
     * Leaves reorder and delete modes: the settings and add buttons come back, the text button
     * hides, and the home title can open the picker again. onResume calls it inside a try that
     * catches NullPointerException.
     */
    @Override
    public void normalMode() {
        super.normalMode();
        roomListAdapter.normalMode();
        roomListAdapter.notifyDataSetChanged();
        viewHolder.settingBtn.setVisibility(View.VISIBLE);
        viewHolder.addBtn.setVisibility(View.VISIBLE);
        viewHolder.textBtn.setVisibility(View.GONE);
        viewHolder.homeText.setClickable(true);
        isEditing = false;
        isDeleting = false;
    }
    /**
     * Called by the adapter to start moving a row through the helper attached in initRecyclerView.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }
    /**
     * A zero nextAnim means there is no transition resource, so the default is used; otherwise
     * that resource is loaded. The attached listener's handlers are all empty.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = null;
        if(nextAnim == 0){
            anim = super.onCreateAnimation(transit, enter, nextAnim);
        }else {
            anim = AnimationUtils.loadAnimation(getContext(), nextAnim);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        return anim;
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // Opens the home picker over the container and adds it to the back stack, so
            // onBackPress pops it. The picker gets the list and current index only once homes are
            // loaded.
            case R.id.fragment_room_homeText:{
                HomeListBubbleFragment homeListBubbleFragment = new HomeListBubbleFragment();
                if(placeGroups != null) {
                    homeListBubbleFragment.setHomeList(placeGroups, activatedItem);
                }
                fragmentManager.beginTransaction().add(R.id.container, homeListBubbleFragment).addToBackStack(homeListBubbleFragment.getClass().toString()).commit();
                break;
            }
            // With at least one home, opens room creation for the selected home with isEdit false;
            // with no homes, opens home settings instead.
            case R.id.fragment_room_addBtn:{
                if(placeGroups != null && placeGroups.size()>0) {
                    Intent intent = new Intent(getActivity(), AddRoomActivity.class);
                    intent.putExtra("group_id", placeGroups.get(activatedItem).getId());
                    intent.putExtra("isEdit", false);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(getActivity(), HomeSettingActivity.class);
                    startActivity(intent);
                }
                break;
            }
            // The sheet is built anew on each tap, and only when the grid has rooms. Its sharing
            // entry is hidden, which leaves reorder and delete.
            case R.id.fragment_room_settingBtn: {
                if(!(roomListAdapter.getItemCount() == 0)) {
                    mBottomSheetDialog = new BottomSheetDialog(mContext);
                    View sheetView = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet_layout, null);
                    View bottom_sheet_editOrder_ll = sheetView.findViewById(R.id.bottom_sheet_editOrder_ll);
                    bottom_sheet_editOrder_ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The count is checked again because onListRoom can empty the list
                            // while the sheet is open.
                            if (roomListAdapter.getItemCount() == 0) {
                                mBottomSheetDialog.dismiss();
                            } else {
                                roomListAdapter.setEdit(true);
                                isEditing = true;
                                isDeleting = false;
                                mBottomSheetDialog.dismiss();
                                // Clears the selection flags held by the API and on each room, so
                                // the new mode starts with nothing selected.
                                quavonexAPI.clearPlaceGroupRoomFlag();
                                for(PlaceGroupRoom room : room_list)
                                    room.setSelected(false);
                                viewHolder.settingBtn.setVisibility(View.GONE);
                                viewHolder.textBtn.setVisibility(View.VISIBLE);
                                viewHolder.textBtn.setText(R.string.Done);
                                viewHolder.homeText.setClickable(false);
                                viewHolder.addBtn.setVisibility(View.GONE);
                            }
                        }
                    });
                    View bottom_sheet_deleteDevice_ll = sheetView.findViewById(R.id.bottom_sheet_deleteDevice_ll);
                    bottom_sheet_deleteDevice_ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checked again for the same reason as the reorder entry: the list may
                            // have emptied since the sheet opened.
                            if (roomListAdapter.getItemCount() == 0) {
                                mBottomSheetDialog.dismiss();
                            } else {
                                roomListAdapter.setDelete(true);
                                isEditing = false;
                                isDeleting = true;
                                mBottomSheetDialog.dismiss();
                                quavonexAPI.clearPlaceGroupRoomFlag();
                                for(PlaceGroupRoom room : room_list)
                                    room.setSelected(false);
                                viewHolder.settingBtn.setVisibility(View.GONE);
                                viewHolder.textBtn.setVisibility(View.VISIBLE);
                                viewHolder.addBtn.setVisibility(View.GONE);
                                viewHolder.textBtn.setText(R.string.Delete);
                                viewHolder.homeText.setClickable(false);
                            }
                        }
                    });
                    View bottom_sheet_shareDevice_ll = sheetView.findViewById(R.id.bottom_sheet_shareDevice_ll);
                    bottom_sheet_shareDevice_ll.setVisibility(View.GONE);

                    mBottomSheetDialog.setContentView(sheetView);
                    mBottomSheetDialog.show();
                }
                break;
            }
            // In reorder mode, sends the adapter's current order for the selected home, and the
            // onUpdateRoomOrder success returns to normal mode. In delete mode, opens a confirm
            // dialog only when at least one room is selected; with none selected, the tap does
            // nothing.
            case R.id.fragment_room_textBtn:{
                if(isEditing){
                    quavonexAPI.updatePlaceGroupRoomOrder(placeGroups.get(activatedItem).getId(), roomListAdapter.getRooms());
                }
                if(isDeleting && roomListAdapter.getSelectedRooms().size()>0){
                    DeleteDialog deleteDialog = new DeleteDialog(mContext, aq, placeGroups.get(activatedItem).getId(), "", DeleteDialog.DELETE_TYPE.PlaceGroupRoom, new DeleteDialog.DialogInterface() {
                        @Override
                        public void onDelete() {
                            // normalMode has to come first: refresh does nothing while isDeleting
                            // is still set.
                            normalMode();
                            refresh();
                        }
                    });
                    deleteDialog.setRoomIds(roomListAdapter.getSelectedRooms());
                    deleteDialog.show();
                }
                break;
            }
            // Same routing as the add button, but without the isEdit extra.
            case R.id.fragment_room_add_layout:{
                if(placeGroups != null && placeGroups.size()>0) {
                    Intent intent = new Intent(getActivity(), AddRoomActivity.class);
                    intent.putExtra("group_id", placeGroups.get(activatedItem).getId());
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(getActivity(), HomeSettingActivity.class);
                    startActivity(intent);
                }
                break;
            }
            default:
                    break;
        }
    }
    /**
     * Skipped while reordering or deleting, because onListRoom would otherwise clear and refill
     * the list the user is working on. The null check covers calls made before onCreateView has
     * created the client.
     */
    public void refresh(){
        if(!isEditing && !isDeleting) {
            if (quavonexAPI != null) {
                quavonexAPI.listPlaceGroup();
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.v("RoomFragment", "onResume");
        try {
            normalMode();
        } catch (NullPointerException e){
            e.printStackTrace();
        }
        // Each resume starts a fresh polling cycle with an immediate refresh, and no earlier post
        // is left queued.
        AQUtility.removePost(refreshHomeRunnable);
        AQUtility.post(refreshHomeRunnable);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Stops polling while the fragment is not resumed.
        AQUtility.removePost(refreshHomeRunnable);
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }

    // Holds references to the fragment's views
    private class ViewHolder{
        TextView nickname, textBtn;
        TextView homeText;
        TextView addLayout_text;
        ImageView addBtn, settingBtn;
        ImageView homeImage;
        LinearLayout addLayout;
        RecyclerView recyclerView;

    }
}
