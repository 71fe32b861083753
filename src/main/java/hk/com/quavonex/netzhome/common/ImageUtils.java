package hk.com.quavonex.netzhome.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap helpers for pictures picked from the phone.
 */
public class ImageUtils {

    /**
     * Decodes the image file at about width x height: it is sampled down while it stays at least
     * that size, then scaled to fit inside width x height, keeping its aspect ratio. A smaller
     * image is returned as decoded. Returns null when the file cannot be decoded.
     */
    public static Bitmap loadImgThumbnail(String filePath, int width, int height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;

        int sampleSize = 1;
        while (opts.outWidth / (sampleSize * 2) >= width && opts.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
        if (bitmap == null) return null;

        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale >= 1f) return bitmap;

        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, w, h, true);
        if (thumbnail != bitmap) bitmap.recycle();
        return thumbnail;
    }
}
