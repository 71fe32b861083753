package UI.Layout_Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture cropped to a circle, plus the static crop the profile
 * screens apply to the bitmaps they put into plain ImageViews.
 */
public class RoundedImageView extends ImageView {

    // The last crop, reused while the drawable and the size stay the same.
    private Drawable croppedFrom;
    private int croppedSize;
    private Bitmap cropped;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Draws the drawable as a circle as large as the smaller side of the padded area, centred in
     * it. A drawable that cannot be turned into a bitmap is drawn the normal ImageView way.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }

        int size = Math.min(width, height);
        if (cropped == null || croppedFrom != drawable || croppedSize != size) {
            Bitmap bitmap = drawableToBitmap(drawable);
            if (bitmap == null) {
                super.onDraw(canvas);
                return;
            }
            cropped = getCroppedBitmap(bitmap, size);
            croppedFrom = drawable;
            croppedSize = size;
        }

        canvas.drawBitmap(cropped, getPaddingLeft() + (width - size) / 2f, getPaddingTop() + (height - size) / 2f, null);
    }

    /**
     * Returns a new size x size bitmap holding the largest centred circle of the source: the
     * source is scaled so its shorter side equals size, the longer side is cropped evenly on both
     * ends, and everything outside the circle is transparent. So size is the circle's diameter,
     * e.g. 200 gives a 200x200 bitmap with a circle of radius 100. A null source returns null.
     */
    public static Bitmap getCroppedBitmap(Bitmap bmp, int size) {
        if (bmp == null)
            return null;

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        float scale = (float) size / Math.min(bmp.getWidth(), bmp.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((size - bmp.getWidth() * scale) / 2f, (size - bmp.getHeight() * scale) / 2f);

        BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);

        return output;
    }

    /**
     * A BitmapDrawable gives its own bitmap. Any other drawable with an intrinsic size is drawn
     * into a new bitmap of that size, and its bounds are put back afterwards because the ImageView
     * owns them. Returns null when there is nothing to draw from.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0)
            return null;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect oldBounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);
        return bitmap;
    }
}
