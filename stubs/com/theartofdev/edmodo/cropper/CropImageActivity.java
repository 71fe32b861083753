/*
 * Stand-in for the crop screen of the Android Image Cropper library
 * (com.theartofdev.edmodo.cropper), which no registry serves: written from its callers in this
 * app. Started by CropImage.ActivityBuilder.start (request code 203; declared in the manifest).
 *
 * It shows no crop frame: it loads the picked image (honouring its EXIF orientation), crops the
 * centre part with the requested aspect ratio (or the requested size's ratio when only a size
 * was given), scales that to the requested size when one was given, writes it as a JPEG file in
 * the cache dir and finishes with RESULT_OK and the file: URI (CropImage.getActivityResult). If
 * the image cannot be read it finishes with RESULT_CANCELED. The work is done synchronously in
 * onCreate; decoding is subsampled, so only about the needed pixels are loaded.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private static final String TAG = "CropImageActivity";
    /** Longest side decoded when no output size is requested. */
    private static final int MAX_DECODE_SIDE = 4096;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        int aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        int reqWidth = intent.getIntExtra(CropImage.EXTRA_REQUESTED_WIDTH, 0);
        int reqHeight = intent.getIntExtra(CropImage.EXTRA_REQUESTED_HEIGHT, 0);
        if ((aspectX <= 0 || aspectY <= 0) && reqWidth > 0 && reqHeight > 0) {
            aspectX = reqWidth;
            aspectY = reqHeight;
        }

        Uri result = null;
        if (source != null) {
            try {
                result = crop(source, aspectX, aspectY, reqWidth, reqHeight);
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, "Cropping failed for " + source, e);
            }
        }
        if (result != null) {
            Intent data = new Intent();
            data.putExtra(CropImage.EXTRA_RESULT, result);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Uri crop(Uri source, int aspectX, int aspectY, int reqWidth, int reqHeight)
            throws IOException {
        // Size of the stored image.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) {
            return null;
        }
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        int rotation = readRotation(source);
        boolean swap = rotation == 90 || rotation == 270;
        int width = swap ? bounds.outHeight : bounds.outWidth;
        int height = swap ? bounds.outWidth : bounds.outHeight;

        // Subsample while the cropped part stays at least as large as the requested size.
        int[] cropSize = cropSize(width, height, aspectX, aspectY);
        int sample = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (cropSize[0] / (sample * 2) >= reqWidth && cropSize[1] / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
        } else {
            while (Math.max(width, height) / sample > MAX_DECODE_SIDE) {
                sample *= 2;
            }
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        in = getContentResolver().openInputStream(source);
        if (in == null) {
            return null;
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            return null;
        }

        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }

        // Centre crop on the decoded pixels.
        int[] size = cropSize(bitmap.getWidth(), bitmap.getHeight(), aspectX, aspectY);
        int x = (bitmap.getWidth() - size[0]) / 2;
        int y = (bitmap.getHeight() - size[1]) / 2;
        Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, size[0], size[1]);
        if (cropped != bitmap) {
            bitmap.recycle();
        }

        if (reqWidth > 0 && reqHeight > 0
                && (cropped.getWidth() != reqWidth || cropped.getHeight() != reqHeight)) {
            Bitmap scaled = Bitmap.createScaledBitmap(cropped, reqWidth, reqHeight, true);
            if (scaled != cropped) {
                cropped.recycle();
            }
            cropped = scaled;
        }

        File file = File.createTempFile("cropped", ".jpg", getCacheDir());
        OutputStream out = new FileOutputStream(file);
        try {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return null;
            }
        } finally {
            out.close();
            cropped.recycle();
        }
        return Uri.fromFile(file);
    }

    /** Width and height of the largest centred part of width x height with the ratio ax:ay. */
    private static int[] cropSize(int width, int height, int aspectX, int aspectY) {
        if (aspectX <= 0 || aspectY <= 0) {
            return new int[]{width, height};
        }
        int cropWidth = width;
        int cropHeight = height;
        if ((long) width * aspectY > (long) height * aspectX) {
            cropWidth = (int) Math.round((double) height * aspectX / aspectY);
        } else {
            cropHeight = (int) Math.round((double) width * aspectY / aspectX);
        }
        return new int[]{Math.max(1, Math.min(cropWidth, width)), Math.max(1, Math.min(cropHeight, height))};
    }

    /** Clockwise rotation in degrees given by the image's EXIF orientation, 0 when unknown. */
    private int readRotation(Uri source) {
        if (Build.VERSION.SDK_INT < 24) {
            return 0;
        }
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(source);
            if (in == null) {
                return 0;
            }
            ExifInterface exif = new ExifInterface(in);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // nothing to do
                }
            }
        }
    }
}
