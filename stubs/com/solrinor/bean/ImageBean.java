// Stand-in for the camera SDK (com.solrinor), which no registry serves. Written from the app's callers.
package com.solrinor.bean;

import android.graphics.Bitmap;

/**
 * The last picture of the live-video screen. MediaActivity fills it when it closes (bitmap null if
 * no frame was shown); the app then saves it as the camera's thumbnail.
 */
public class ImageBean {

    private static final ImageBean instance = new ImageBean();

    private String sid;
    private Bitmap bitmap;

    public static ImageBean getInstance() {
        return instance;
    }

    public synchronized String getSid() {
        return sid;
    }

    public synchronized Bitmap getBitmap() {
        return bitmap;
    }

    public synchronized void setImage(String sid, Bitmap bitmap) {
        this.sid = sid;
        this.bitmap = bitmap;
    }
}
