/*
 * Runs the scene screen: a two-column grid of the user's scenes with a greeting, an add button,
 * and a settings button whose bottom sheet switches the grid into reorder, delete or edit mode.
 * onCreate creates the API client with this fragment as its callback and builds the adapter on the
 * scenes list. onCreateView binds the views, listeners and greeting. Each onResume resets the
 * buttons and asks the API for the scene list, and the onListScene reply copies the cached list
 * into scenes and shows either the grid or the add panel. The flags isDragging, isDeleting and
 * isEditing hold the mode, and the text button or back press leaves that mode through normalMode.
 */
package hk.com.quavonex.netzhome.Fragment;

import UI.Layout_Tools.UIListeners;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import hk.com.quavonex.netzhome.Activity.CreateSceneActivity;
import hk.com.quavonex.netzhome.Adapter.SceneListAdapter;
import hk.com.quavonex.netzhome.Adapter.SimpleItemTouchHelperCallback;
import hk.com.quavonex.netzhome.Api.QuavonexAPI;
import hk.com.quavonex.netzhome.Model.Common;
import hk.com.quavonex.netzhome.Model.Scene;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.utils.DeleteDialog;
import hk.com.quavonex.netzhome.utils.SPUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class SceneFragment extends Tag_fragment_base implements QuavonexAPI.Callback,SceneListAdapter.OnStartDragListener,

        View.OnClickListener{
    /**
     * Static, so all instances share one client; each onCreate replaces it with one that reports
     * to the newest fragment.
     */
    private static QuavonexAPI quavonexAPI;
    ViewHolder viewHolder;
    Context mContext;
    AQuery aq;
    /**
     * Each bottom sheet option sets exactly one of these and clears the other two; all false means
     * normal mode.
     */
    boolean isDragging, isDeleting,isEditing;
    RecyclerView.LayoutManager layoutManager;
    SceneListAdapter sceneListAdapter;
    ItemTouchHelper itemTouchHelper;
    SimpleItemTouchHelperCallback mItemTouchHelper;
    BottomSheetDialog mBottomSheetDialog;
    /**
     * Always true after onCreate. When false, initView shows the coming-soon panel and refresh
     * makes no request.
     */
    boolean isOpenScene = true;
    private ArrayList<Scene> scenes;
    /**
     * A one-shot switch read by normalMode. Set it to true just before calling normalMode to reset
     * the adapter and the flags; normalMode clears it either way, so a plain call only updates the
     * buttons.
     */
    public static boolean quitEditMode;


    /**
     * Normal mode shows the settings and add buttons. Any mode hides them and shows the text
     * button, which commits or leaves the mode.
     */
    private void updateBtns() {
        if(!isDragging&&!isDeleting&&!isEditing){
            viewHolder.editBtn.setVisibility(View.VISIBLE);
            viewHolder.textBtn.setVisibility(View.GONE);
            viewHolder.addBtn.setVisibility(View.VISIBLE);
        }else{
            viewHolder.editBtn.setVisibility(View.GONE);
            viewHolder.textBtn.setVisibility(View.VISIBLE);
            viewHolder.addBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void normalMode(){
        super.normalMode();
        // Without quitEditMode set, the mode flags survive, so onResume returns to whatever mode
        // was active.
        if(quitEditMode) {
            sceneListAdapter.normalMode();
            sceneListAdapter.notifyDataSetChanged();

            isDragging = false;
            isDeleting = false;
            isEditing = false;
        }
        quitEditMode = false;
        updateBtns();
    }
    @Override
    public void onBackPress(){
        super.onBackPress();
        // In normal mode, back closes the host activity; in a mode it only leaves the mode.
        if(!isDragging&&!isDeleting&&!isEditing) {
            getActivity().finish();
        }else{
            quitEditMode = true;
            normalMode();
        }
    }
    /**
     * Return an Instance of this class{@link SceneFragment}
     *
     * @return The fragment
     */
    public static SceneFragment newInstance() {

        SceneFragment sceneFragment = new SceneFragment();
        Bundle args = new Bundle();
        sceneFragment.setArguments(args);
        return sceneFragment;
    }

    @Override
    public void onSuccess(QuavonexAPI.QuavonexAPICallback successCode) {
        switch (successCode){
            case onListScene:{
                Log.v("quavonexAPI","onListScene");
                updateViews();
                break;
            }
            // Reloads the list after the server accepts a new order. refresh only requests the
            // list if isDragging has been reset, which the text button does right after sending
            // the order.
            case onUpdateSceneOrder:{
                refresh();
                break;
            }
        }
    }

    @Override
    public void onSuccessWithJson(QuavonexAPI.QuavonexAPICallback successCode, JSONObject jsonObject) {

    }

    @Override
    public void onFail(QuavonexAPI.QuavonexAPICallback failCode) {
        switch (failCode){
            // Only a failed scene listing is reported, with a short toast; other failures are
            // silent.
            case onFailListScene: {
                Toast.makeText(mContext, R.string.camera_server_error, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        aq = new AQuery(mContext);
        isOpenScene = true;
        quavonexAPI = new QuavonexAPI(aq, mContext, this);

        // The adapter is built on the list that scenes points to after this line, so updateViews
        // must change that list in place rather than replace it, or the grid would stop seeing
        // updates.
        if(scenes == null) {
            scenes = new ArrayList<Scene>();
        }
        scenes = QuavonexAPI.getSceneList();
        sceneListAdapter = new SceneListAdapter(mContext, aq, scenes, this);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initView(View view){
        if(viewHolder == null){
            viewHolder = new ViewHolder();
        }
        viewHolder.nickName = (TextView) view.findViewById(R.id.fragment_scene_username);
        viewHolder.recyclerView = (RecyclerView) view.findViewById(R.id.fragment_scene_recyclerView);
        viewHolder.addBtn = (ImageView) view.findViewById(R.id.fragment_scene_addBtn);
        viewHolder.editBtn = (ImageView) view.findViewById(R.id.fragment_scene_settingBtn);
        viewHolder.textBtn = (TextView) view.findViewById(R.id.fragment_scene_textBtn);
        viewHolder.shader = (LinearLayout) view.findViewById(R.id.fragment_scene_shader);
        viewHolder.button_ll = (LinearLayout) view.findViewById(R.id.fragment_scene_button_ll);
        viewHolder.comingSoon = (LinearLayout) view.findViewById(R.id.fragment_scene_coming_soon);
        viewHolder.fragment_scene_add_layout = (LinearLayout) view.findViewById(R.id.fragment_scene_add_layout);

        // Toggles between the grid with its buttons and the coming-soon panel; comingSoon is
        // null-checked, unlike the views next to it.
        if(isOpenScene){
            viewHolder.shader.setVisibility(View.VISIBLE);
            viewHolder.button_ll.setVisibility(View.VISIBLE);
            if(viewHolder.comingSoon != null) viewHolder.comingSoon.setVisibility(View.GONE);
            viewHolder.recyclerView.setVisibility(View.VISIBLE);
        }else{
            viewHolder.shader.setVisibility(View.GONE);
            viewHolder.button_ll.setVisibility(View.GONE);
            if(viewHolder.comingSoon != null)  viewHolder.comingSoon.setVisibility(View.VISIBLE);
            viewHolder.recyclerView.setVisibility(View.GONE);
        }
        // The grid is only set up when the layout supplies it.
        if(viewHolder.recyclerView != null){
            setRecyclerView();
        }
    }

    private void initListener(){
        if(viewHolder.addBtn != null){
            viewHolder.addBtn.setOnClickListener(this);
        }
        if(viewHolder.editBtn != null){
            viewHolder.editBtn.setOnClickListener(this);
        }
        if(viewHolder.textBtn != null){
            viewHolder.textBtn.setOnClickListener(this);
        }
        if(viewHolder.fragment_scene_add_layout != null){
            viewHolder.fragment_scene_add_layout.setOnClickListener(this);
        }
        UIListeners.setBtnOnTouch(mContext, R.color.transparent_gray, viewHolder.addBtn, viewHolder.editBtn);
    }

    private void setUserName(){
        try {
            String displayName;
            String nickname = SPUtils.getString(mContext,"NICKNAME");
            // An empty nickname, or the literal text "null", falls back to the stored username.
            // App id "112" shows the bare name; every other id puts the welcome_hi string and a
            // space before it.
            if(viewHolder.nickName == null || nickname.isEmpty() || nickname.equals("null")){
                switch (Common.AppID){
                    case "112":{
                        displayName = SPUtils.getString(mContext,"USERNAME");
                        break;
                    }
                    default:
                        displayName = getResources().getString(R.string.welcome_hi) + " " + SPUtils.getString(mContext,"USERNAME");
                        break;
                }
            }
            else{
                switch (Common.AppID){
                    case "112":{
                        displayName = SPUtils.getString(mContext,"NICKNAME");
                        break;
                    }
                    default:
                        displayName = getResources().getString(R.string.welcome_hi) + " " + SPUtils.getString(mContext,"NICKNAME");
                        break;
                }
            }

            viewHolder.nickName.setText(displayName);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void setRecyclerView() {
        viewHolder.recyclerView.setNestedScrollingEnabled(false);
        viewHolder.recyclerView.setVerticalScrollBarEnabled(false);
        viewHolder.recyclerView.setHorizontalScrollBarEnabled(false);
        layoutManager = new GridLayoutManager(mContext,2,    GridLayoutManager.VERTICAL, false);
        viewHolder.recyclerView.setLayoutManager(layoutManager);

        viewHolder.recyclerView.setAdapter(sceneListAdapter);
        // The touch helper callback wraps the same adapter, so drag moves reach it and onStartDrag
        // can begin a drag on any row.
        mItemTouchHelper = new SimpleItemTouchHelperCallback(sceneListAdapter);
        itemTouchHelper = new ItemTouchHelper(mItemTouchHelper);
        itemTouchHelper.attachToRecyclerView(viewHolder.recyclerView);
        viewHolder.recyclerView.setAdapter(sceneListAdapter);
        RecyclerView.ItemAnimator itemAnimator = viewHolder.recyclerView.getItemAnimator();
        // With change animations off, rows are redrawn in place rather than cross-faded when the
        // adapter reports changes, such as selection flags flipping.
        if(itemAnimator instanceof SimpleItemAnimator){
            Log.v("SimpleItemAnimator","setSupportsChangeAnimations");
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
    }
    /**
     * Reloads the list from QuavonexAPI's cached scenes. An empty result shows the add-scene panel
     * in place of the grid.
     */
    private void updateViews(){
        if(scenes != null) {
            scenes.clear();
        } else {
            scenes = new ArrayList<Scene>();
        }
        scenes.addAll(QuavonexAPI.getSceneList());
        Log.v("getSceneList",QuavonexAPI.getSceneList().toString());
        sceneListAdapter.notifyDataSetChanged();
        // Example: a reply with no scenes hides the grid and shows the add panel, which opens
        // CreateSceneActivity when tapped.
        if(scenes.size() == 0) {
            if(viewHolder.fragment_scene_add_layout != null){
                viewHolder.fragment_scene_add_layout.setVisibility(View.VISIBLE);
            }
            if(viewHolder.recyclerView != null){
                viewHolder.recyclerView.setVisibility(View.GONE);
            }
        }else{
            if(viewHolder.fragment_scene_add_layout != null){
                viewHolder.fragment_scene_add_layout.setVisibility(View.GONE);
            }
            if(viewHolder.recyclerView != null){
                viewHolder.recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scene, container, false);
        // initView must run first, since initListener and setUserName read the views it stores.
        initView(view);
        initListener();
        setUserName();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    public void refresh() {
        if(isOpenScene) {
            // No list request is made while reordering or deleting, so a reply cannot overwrite
            // the order or the selections the user is working on. Edit mode does not block it.
            if (!isDragging&&!isDeleting) {
                if(quavonexAPI != null)
                    quavonexAPI.listScene();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the buttons before asking for fresh data; the mode flags are kept unless
        // quitEditMode was set.
        normalMode();
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Adapter rows call this to begin a drag through the touch helper.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()){
            case R.id.fragment_scene_add_layout:{
                intent = new Intent(mContext, CreateSceneActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.fragment_scene_addBtn: {
                intent = new Intent(mContext, CreateSceneActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.fragment_scene_textBtn: {
                if(isDragging) {
                    // Sends the scenes list as it stands; the onUpdateSceneOrder reply then
                    // triggers a reload.
                    quavonexAPI.updateSceneOrder(scenes);
                }
                if(isDeleting){
                    // The dialog is only shown if the adapter reports a selection, and it receives
                    // the scenes whose isSelected flag is set. onDelete reloads the list, which is
                    // not blocked because the mode is left just below.
                    if(sceneListAdapter.getSelectedScenes().size() > 0) {
                        DeleteDialog deleteDialog = new DeleteDialog(
                                mContext, aq, getSelectedScenes(), "",
                                DeleteDialog.DELETE_TYPE.Scenes, new DeleteDialog.DialogInterface() {
                            @Override
                            public void onDelete() {
                                refresh();
                            }
                        });
                        deleteDialog.show();
                    }
                }
                // Whichever mode was active, the text button ends it; the delete dialog, if shown,
                // stays open.
                quitEditMode = true;
                normalMode();
                break;
            }
            case R.id.fragment_scene_settingBtn: {
                // With an empty grid the sheet is not shown, since every option needs at least one
                // scene.
                if(sceneListAdapter.getItemCount() == 0) break;
                    mBottomSheetDialog = new BottomSheetDialog(mContext);
                    View sheetView = getActivity().getLayoutInflater().inflate(R.layout.bottom_sheet_layout_scene, null);

                    // Each option rechecks the count and switches the adapter into its mode. It
                    // then sets only its own flag, clears the API's scene flag and every scene's
                    // selection so no earlier picks carry over, and relabels the text button.
                    sheetView.findViewById(R.id.bottom_sheet_editOrder).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (sceneListAdapter.getItemCount() == 0) {
                                mBottomSheetDialog.dismiss();
                                return;
                            }
                            sceneListAdapter.setDragging(true);
                            isDragging = true;
                            isDeleting = false;
                            isEditing = false;
                            mBottomSheetDialog.dismiss();
                            quavonexAPI.clearSceneFlag();
                            for(Scene s : scenes){
                                s.setSelected(false);
                            }
                            updateBtns();
                            viewHolder.textBtn.setText(R.string.Done);

                        }
                    });
                sheetView.findViewById(R.id.bottom_sheet_deleteDevice).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (sceneListAdapter.getItemCount() == 0) {
                            mBottomSheetDialog.dismiss();
                            return;
                        }
                        sceneListAdapter.setDelete(true);
                        isDragging = false;
                        isDeleting = true;
                        isEditing = false;
                        mBottomSheetDialog.dismiss();
                        quavonexAPI.clearSceneFlag();
                        for(Scene s : scenes){
                            s.setSelected(false);
                        }
                        updateBtns();
                        // Delete mode labels the text button Delete, since pressing it opens the
                        // delete dialog; the other modes use Done.
                        viewHolder.textBtn.setText(R.string.Delete);
                    }
                });
                sheetView.findViewById(R.id.bottom_sheet_editScene).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (sceneListAdapter.getItemCount() == 0) {
                            mBottomSheetDialog.dismiss();
                            return;
                        }
                        sceneListAdapter.setEdit(true);
                        isDragging = false;
                        isDeleting = false;
                        isEditing = true;
                        mBottomSheetDialog.dismiss();
                        quavonexAPI.clearSceneFlag();
                        for(Scene s : scenes){
                            s.setSelected(false);
                        }
                        updateBtns();
                        viewHolder.textBtn.setText(R.string.Done);
                    }
                });
                    mBottomSheetDialog.setContentView(sheetView);
                    mBottomSheetDialog.show();
                break;
            }
        }
    }
    /**
     * Builds the delete list from the isSelected flag on each scene, keeping grid order; the
     * result can be empty.
     */
    private ArrayList<Scene> getSelectedScenes(){
        ArrayList<Scene> selectedScenes = new ArrayList<>();
        for(Scene scene : scenes){
            if(scene.isSelected) selectedScenes.add(scene);
        }
        return selectedScenes;
    }



    /**
     * Holds the views found in initView; the optional ones are null-checked before use.
     */
    private class ViewHolder {
        ImageView addBtn,editBtn;
        TextView textBtn,nickName;
        LinearLayout shader,button_ll,comingSoon,fragment_scene_add_layout;
        RecyclerView recyclerView;
    }

    /**
     * Public entry point that redraws the greeting from the stored nickname without rebuilding the
     * view.
     */
    public void updateNickName() {
        setUserName();
    }


}
