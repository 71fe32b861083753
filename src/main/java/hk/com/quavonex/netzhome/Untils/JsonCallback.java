/*
 * A base AQuery JSON callback with a 3000 ms timeout that can show a loading dialog while the
 * request runs. callback passes each reply through three hooks for subclasses: beforeSuccess can
 * veto handling, afterSuccess runs only when API_Resources.checkSuccess accepts the JSON, and
 * beforeFinish runs last.
 */
package hk.com.quavonex.netzhome.Untils;

import android.content.Context;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import hk.com.quavonex.netzhome.common.API_Resources;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonCallback extends AjaxCallback<JSONObject>{
    Context mContext ;
    int timeout = 3000;

    public JsonCallback(Context con, boolean showLoading){
        mContext = con;
        if (showLoading){
            // The dialog is given to AQuery as the request's progress indicator, so AQuery shows
            // and hides it around the request.
            progress( LoadingDialog.Create( mContext));
        }
        setTimeout(timeout);
    }

    /**
     * Becomes true only after checkSuccess accepts a reply; nothing here sets it back to false.
     */
    public boolean success = false;

    @Override
    public void callback(String url, JSONObject jsonObject, AjaxStatus status) {

        // When beforeSuccess returns false, neither afterSuccess nor beforeFinish runs.
        if (beforeSuccess(url,jsonObject,status)) {
            try {
                // Exceptions from checkSuccess or afterSuccess are swallowed, so beforeFinish
                // still runs after a failed parse or handler.
                if (API_Resources.checkSuccess(jsonObject)) {
                    success = true;
                    afterSuccess(url,jsonObject,status);
                }
            } catch (JSONException e) {
            } catch (Exception e) {

            }
            beforeFinish();
        }
    }


    protected boolean beforeSuccess(String url, JSONObject json, AjaxStatus status) {
        return true;
    }

    protected void afterSuccess(String url, JSONObject json, AjaxStatus status){

    }

    protected void beforeFinish(){

    }
}
