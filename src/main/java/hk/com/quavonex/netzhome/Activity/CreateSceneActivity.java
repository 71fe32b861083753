/*
 * The same screen handles both create and edit modes. onCreate reads the mode from the extras
 * before initView, because initView picks the title and button text from it. Both setIcon and
 * validateSceneName act on the icon and name that the Next/Save click sends. Results come back
 * through the QuavonexAPI.Callback methods, which the QuavonexAPI built in onCreate calls with
 * this activity as listener.
 */
package hk.com.quavonex.netzhome.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.androidquery.AQuery;
import com.bumptech.glide.Glide;

import hk.com.quavonex.netzhome.Api.QuavonexAPI;
import hk.com.quavonex.netzhome.Fragment.BubbleSelectSceneIconFragment;
import hk.com.quavonex.netzhome.Model.Scene;
import hk.com.quavonex.netzhome.R;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Collects a scene name and icon index. Next creates the scene through QuavonexAPI, and the success
 * callback opens the new scene's detail screen. Started with the extras "isEdit" and "scene_id",
 * it edits that scene instead: Save sends its name and icon and closes the screen.
 */
public class CreateSceneActivity extends LocalizationActivity implements View.OnClickListener, QuavonexAPI.Callback{

    Context mContext;
    AQuery aq;
    ViewHolder viewHolder;
    boolean isEdit;
    String scene_id;
    QuavonexAPI quavonexAPI;
    /**
     * Index of the chosen icon; starts at 0 and is sent as its decimal string form, for example
     * "3", when the scene is created or updated.
     */
    int iconNum = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_scene);
        mContext = CreateSceneActivity.this;
        aq = new AQuery(mContext);
        quavonexAPI = new QuavonexAPI(aq,mContext, this);
        getExtras();
        initView();
        // Shows icon 0 first; in edit mode, initScene then replaces it with the scene's stored
        // icon.
        setIcon(iconNum);
        initScene();
    }

    @Override
    public void onResume() {
        super.onResume();
        Locale locale = getCurrentLanguage();
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    private void getExtras(){
        Intent intent = getIntent();
        if(intent!=null){
            Bundle bundle = intent.getExtras();
            if(bundle!=null){
                // A missing "isEdit" extra reads as false, which gives create mode.
                isEdit = bundle.getBoolean("isEdit");
                if(isEdit==true){
                    scene_id = bundle.getString("scene_id");
                }
            }
        }
    }

    private void initView(){
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
        }
        viewHolder.backBtn = (ImageView) findViewById(R.id.activity_create_scene_backBtn);
        viewHolder.nextBtn = (TextView) findViewById(R.id.activity_create_scene_nextBtn);
        viewHolder.icon = (ImageView) findViewById(R.id.activity_create_scene_icon);
        viewHolder.name_edit = (EditText) findViewById(R.id.activity_create_scene_editText_name);
        viewHolder.title = (TextView) findViewById(R.id.activity_create_scene_title);

        if (viewHolder.backBtn != null) {
            viewHolder.backBtn.setOnClickListener(this);
        }

        if (viewHolder.nextBtn != null) {
            viewHolder.nextBtn.setOnClickListener(this);
            viewHolder.nextBtn.setText((isEdit)?R.string.scene_setting_edit:R.string.Next);
        }

        if (viewHolder.icon != null) {
            viewHolder.icon.setOnClickListener(this);
        }

        if (viewHolder.title != null) {
            viewHolder.title.setText((isEdit)?R.string.scene_setting_title:R.string.create_scene_title);
        }
    }

    /**
     * In edit mode, starts from the scene's name and icon as QuavonexAPI.scenes holds them.
     */
    private void initScene(){
        if(isEdit == true){
            if(scene_id != null){
                Scene scene = quavonexAPI.getSceneById(scene_id);
                if(scene != null){
                    viewHolder.name_edit.setText(scene.getName());
                    // The icon is stored as a decimal string, the same form that Next and Save
                    // send through Integer.toString.
                    setIcon(Integer.parseInt(scene.getIcon()));
                }
            }
        }
    }

    /**
     * Nothing is done here; both create and update results arrive through onSuccessWithJson.
     */
    @Override
    public void onSuccess(QuavonexAPI.QuavonexAPICallback successCode) {

    }

    @Override
    public void onSuccessWithJson(QuavonexAPI.QuavonexAPICallback successCode, JSONObject jsonObject) {
        switch(successCode){
            case onCreateScene:
                try{
                    // The scene is added to QuavonexAPI.scenes and its detail opened only if id,
                    // name, icon and seq are all present.
                    if(!jsonObject.isNull("id") && !jsonObject.isNull("name") && !jsonObject.isNull("icon") && !jsonObject.isNull("seq")){
                        Scene scene = new Scene(jsonObject.getString("id"),jsonObject.getString("name"),jsonObject.getString("icon"));
                        QuavonexAPI.scenes.add(scene);
                        Intent intent = new Intent(mContext,SceneDetailActivity.class);
                        intent.putExtra("sceneId",jsonObject.getString("id"));
                        startActivity(intent);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

                // Runs whether or not the detail screen opened, so a response missing a field, or
                // one that throws, still closes this screen.
                finish();
                break;
            case onUpdateScene:
                // The edited scene is saved; SceneFragment reloads the list on its resume.
                finish();
                break;
        }
    }

    /**
     * A failed call does nothing, so the screen stays open with its entries kept.
     */
    @Override
    public void onFail(QuavonexAPI.QuavonexAPICallback failCode) {

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.activity_create_scene_backBtn:
                finish();
                break;
            case R.id.activity_create_scene_nextBtn:
                if(validateSceneName()){
                    if(isEdit){
                        // The name is trimmed before sending, but validateSceneName checks the
                        // length before trimming.
                        quavonexAPI.updateScene(scene_id,viewHolder.name_edit.getText().toString().trim(),Integer.toString(iconNum));
                    }else{
                        quavonexAPI.createScene(viewHolder.name_edit.getText().toString().trim(),Integer.toString(iconNum));
                    }
                }
                break;
            case R.id.activity_create_scene_icon:
                // The icon picker is added as a fragment over the content view and put on the back
                // stack, so Back closes the picker before the activity.
                BubbleSelectSceneIconFragment bubbleSelectSceneIconFragment = new BubbleSelectSceneIconFragment();
                getFragmentManager().beginTransaction()
                        .add(android.R.id.content, bubbleSelectSceneIconFragment, BubbleSelectSceneIconFragment.class.toString())
                        .addToBackStack(BubbleSelectSceneIconFragment.class.toString())
                        .commit();
                break;
        }
    }

    /**
     * Stores position in iconNum, then gives Glide the drawable from Scene.getSceneIcon(position)
     * as a placeholder for the icon view, sized 80 by 80.
     */
    public void setIcon(int position){
        iconNum = position;
        Glide.with(this)
                .load("")
                .override(80, 80)
                .fitCenter()
                .placeholder(Scene.getSceneIcon(position))
                .into(viewHolder.icon);
    }

    private boolean validateSceneName(){
        boolean valid = true;
        // The allowed length is 1 to 20 characters inclusive. For example, "Living Room" (11)
        // passes, while an empty field or a 21-character name sets the error and blocks the
        // request.
        if(viewHolder.name_edit.getText().length() <1 || viewHolder.name_edit.getText().length() > 20){
            viewHolder.name_edit.setError(getResources().getString(R.string.room_addRoom_name_error_message));
            valid = false;
        }
        return valid;
    }

    private class ViewHolder{
        TextView title;
        ImageView backBtn,icon;
        TextView nextBtn;
        EditText name_edit;
    }
}
