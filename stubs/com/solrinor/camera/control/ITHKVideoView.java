// Stand-in for the camera SDK (com.solrinor), which no registry serves. Written from the app's callers.
package com.solrinor.camera.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.solrinor.bean.CameraModelBean;
import com.solrinor.camera.MediaActivity;

/**
 * The SDK's video view. MediaActivity shows the decoded pictures in one; the app creates one only
 * to open the live-video screen.
 */
public class ITHKVideoView extends ImageView {

    /** Request code of the live-video screen; the opening activity gets onActivityResult when it closes. */
    public static final int REQUEST_PLAY = 1001;

    public ITHKVideoView(Context context) {
        super(context);
    }

    /**
     * Opens MediaActivity for the camera. From an activity it is started for a result, so the
     * activity hears when it closes (ImageBean then holds the last picture).
     */
    public void playRealTimeVideoOfDevice(String sid, String deviceName, CameraModelBean model) {
        Context context = getContext();
        Intent intent = new Intent(context, MediaActivity.class);
        intent.putExtra(MediaActivity.EXTRA_SID, sid);
        intent.putExtra(MediaActivity.EXTRA_DEVICE_NAME, deviceName);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_PLAY);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
