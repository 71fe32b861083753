/*
 * Offers two actions for one Scene: run it on the server, or hand control back to the caller for
 * its settings. Tapping the activate view calls API_Resources.executeScene with the stored user id
 * and the scene id. It maps the reply's resCode to one listener method and dismisses the dialog
 * only for 200, 403 and 500. Tapping the settings view needs no request; it notifies the listener
 * and closes the dialog at once.
 */
package hk.com.quavonex.netzhome.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import hk.com.quavonex.netzhome.Model.Scene;
import hk.com.quavonex.netzhome.R;
import hk.com.quavonex.netzhome.common.API_Resources;

import org.json.JSONObject;

public class SceneDialog extends Dialog implements
        android.view.View.OnClickListener{

    private  DialogInterface dialogInterface;
    /**
     * Either view may be missing from the layout; onCreate attaches the click listener only to the
     * ones it finds.
     */
    LinearLayout activate,setting;
    private Context mContext;
    private AQuery aq;
    private Scene scene;

    public SceneDialog(Context context, Scene _scene, DialogInterface _dialogInterface) {
        super(context);
        this.mContext=context;
        this.dialogInterface = _dialogInterface;
        this.scene=_scene;
    }

    public interface DialogInterface{
        void onActivate();
        void onClickSetting();
        void onServerError();
        void onError403();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_scene_dialog);
        // The AQuery is created here rather than passed in, so onClick depends on onCreate having
        // run.
        aq=new AQuery(mContext);
        activate=(LinearLayout) findViewById(R.id.custom_scene_dialog_activate);
        setting=(LinearLayout) findViewById(R.id.custom_scene_dialog_setting);
        if(activate!=null){
            activate.setOnClickListener(this);
        }
        if(setting!=null){
            setting.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.custom_scene_dialog_activate:
                // The user id is read through SPUtils under the key "USERID". No progress dialog
                // is attached, and the dialog stays open while the request runs.
                API_Resources.executeScene(aq, SPUtils.getString(mContext, "USERID"), scene.getId(), new AjaxCallback<JSONObject>(){
                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {
                        super.callback(url, object, status);
                        try {
                            Log.v("object",object.toString());
                            String resCode=object.getString("resCode");
                            // Any other resCode calls no listener method and leaves the dialog
                            // open. A missing resCode or a null reply also calls nothing, since
                            // both end in the catch below.
                            switch (resCode){
                                case "200":
                                    dialogInterface.onActivate();
                                    dismiss();
                                    break;
                                case "403":
                                    dialogInterface.onError403();
                                    dismiss();
                                    break;
                                case "500":
                                    dialogInterface.onServerError();
                                    dismiss();
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case R.id.custom_scene_dialog_setting:
                dialogInterface.onClickSetting();
                dismiss();
                break;
        }
    }
}
