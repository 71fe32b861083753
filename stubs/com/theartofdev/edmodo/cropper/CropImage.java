/*
 * Stand-in for the Android Image Cropper library (com.theartofdev.edmodo.cropper), which no
 * registry serves: written from its callers in this app (ProfileDetailActivity,
 * RoomDetailActivity, DeviceDetailActivity).
 *
 * Flow: startPickImageActivity opens the system image picker (ACTION_GET_CONTENT for image/*,
 * ACTION_PICK on the media store as fallback) for request code 200; the caller reads the picked
 * image with getPickImageResultUri and starts CropImageActivity through
 * activity(uri)...start(activity) for request code 203. CropImageActivity centre-crops the image
 * to the aspect ratio, scales it to the requested size, writes it as a JPEG into the cache dir
 * and returns its file: URI, which getActivityResult(data).getUri() reads.
 */
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.InputStream;

public final class CropImage {

    /** Request code of the image picker started by startPickImageActivity. */
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    /** Request code of the crop screen started by ActivityBuilder.start. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
    static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";
    static final String EXTRA_REQUESTED_WIDTH = "CROP_IMAGE_EXTRA_REQUESTED_WIDTH";
    static final String EXTRA_REQUESTED_HEIGHT = "CROP_IMAGE_EXTRA_REQUESTED_HEIGHT";
    static final String EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private static final String TAG = "CropImage";

    private CropImage() {
    }

    /** Opens the system image picker; the result arrives with PICK_IMAGE_CHOOSER_REQUEST_CODE. */
    public static void startPickImageActivity(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, PICK_IMAGE_CHOOSER_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Intent pick = new Intent(Intent.ACTION_PICK);
            pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            try {
                activity.startActivityForResult(pick, PICK_IMAGE_CHOOSER_REQUEST_CODE);
            } catch (ActivityNotFoundException e2) {
                Log.w(TAG, "No image picker available", e2);
            }
        }
    }

    /** The picked image's URI from the picker's result intent, or null. */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        if (data == null) {
            return null;
        }
        if (data.getData() != null) {
            return data.getData();
        }
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            return clip.getItemAt(0).getUri();
        }
        return null;
    }

    /**
     * True when the image can only be read with READ_EXTERNAL_STORAGE: the permission is not
     * granted and the URI cannot be opened without it.
     */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (uri == null || Build.VERSION.SDK_INT < 23) {
            return false;
        }
        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in != null) {
                in.close();
                return false;
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /** Starts building the crop screen request for the given image. */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The crop result from the crop screen's result intent, or null without one. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        Uri uri = data.getParcelableExtra(EXTRA_RESULT);
        if (uri == null) {
            uri = data.getData();
        }
        return new ActivityResult(uri);
    }

    /** Options of the crop screen. */
    public static final class ActivityBuilder {
        private final Uri source;
        private int aspectX;
        private int aspectY;
        private int requestedWidth;
        private int requestedHeight;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        /** The crop keeps this width:height ratio (a centre crop). */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            if (aspectRatioX <= 0 || aspectRatioY <= 0) {
                throw new IllegalArgumentException("Aspect ratio values must be positive");
            }
            this.aspectX = aspectRatioX;
            this.aspectY = aspectRatioY;
            return this;
        }

        /** The cropped image is scaled to this size. */
        public ActivityBuilder setRequestedSize(int reqWidth, int reqHeight) {
            if (reqWidth <= 0 || reqHeight <= 0) {
                throw new IllegalArgumentException("Requested size values must be positive");
            }
            this.requestedWidth = reqWidth;
            this.requestedHeight = reqHeight;
            return this;
        }

        /** Starts the crop screen; the result arrives with CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, source);
            intent.putExtra(EXTRA_ASPECT_X, aspectX);
            intent.putExtra(EXTRA_ASPECT_Y, aspectY);
            intent.putExtra(EXTRA_REQUESTED_WIDTH, requestedWidth);
            intent.putExtra(EXTRA_REQUESTED_HEIGHT, requestedHeight);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /** What the crop screen returned. */
    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** file: URI of the cropped JPEG in the app's cache dir. */
        public Uri getUri() {
            return uri;
        }
    }
}
