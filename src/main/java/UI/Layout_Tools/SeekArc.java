package UI.Layout_Tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import hk.com.quavonex.netzhome.R;

/**
 * Circular seek bar. The arc is a full circle that starts at 12 o'clock and runs clockwise, so
 * progress 0..max maps onto 0..360 degrees. A touch on the ring (anywhere but the middle quarter
 * of the radius) moves the thumb under the finger and reports the new progress with fromUser
 * true.
 *
 * In RGB mode the ring is painted as a hue wheel and the range is 0..1535: six 256-step segments
 * from red through yellow, green, cyan, blue and magenta back to red, the scale that
 * SceneActionActivity.progressToRGB turns back into a colour.
 */
public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        /**
         * Only touches move the thumb, so fromUser is always true.
         */
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    /**
     * Number of hue steps on the wheel, 6 x 256.
     */
    private static final int RGB_MAX = 1536;
    private static final int[] HUE_COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};
    private static final int DEFAULT_SIZE_DP = 200;

    private int max = 100;
    private int progress = 0;
    private int arcWidth;
    private boolean isRGBMode = false;
    private boolean isThumbVisible = true;
    private boolean isTracking = false;
    private Drawable thumb;
    private float defaultThumbRadius;

    private Paint arcPaint;
    private Paint progressPaint;
    private Paint thumbPaint;
    private final RectF arcRect = new RectF();
    private float centerX, centerY, arcRadius;

    // The hue shader is rebuilt only when the centre moves.
    private SweepGradient hueShader;
    private float hueCenterX = -1, hueCenterY = -1;

    private OnSeekArcChangeListener listener;

    public SeekArc(Context context) {
        super(context);
        init(context);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SeekArc(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        arcWidth = (int) (8 * density);
        defaultThumbRadius = 10 * density;

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.lighterGrey));
        arcPaint.setStrokeWidth(arcWidth);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.accent));
        progressPaint.setStrokeWidth(arcWidth);

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(ContextCompat.getColor(context, R.color.accent));
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The progress is pulled back into the new range when it no longer fits.
     */
    private void setMax(int max) {
        this.max = Math.max(1, max);
        if (progress > this.max)
            progress = this.max;
        invalidate();
    }

    /**
     * true paints the ring as the hue wheel and sets the range to 0..1535 (max 1536). false goes
     * back to the plain grey ring with the progress drawn in the accent colour; the range stays.
     */
    public void RGBMode(boolean isRGB) {
        isRGBMode = isRGB;
        if (isRGB)
            setMax(RGB_MAX);
        invalidate();
    }

    public void setThumbVisible(boolean visible) {
        isThumbVisible = visible;
        invalidate();
    }

    /**
     * The thumb is drawn centred on the arc point whatever its bounds are, so bounds centred on
     * the origin (as SceneActionActivity builds them) and bounds at (0,0) both work. A drawable
     * without bounds gets its intrinsic size. Null goes back to the default accent dot.
     */
    public void setThumbImage(Drawable thumb) {
        if (thumb != null && thumb.getBounds().isEmpty()) {
            int w = Math.max(thumb.getIntrinsicWidth(), 0);
            int h = Math.max(thumb.getIntrinsicHeight(), 0);
            thumb.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        }
        this.thumb = thumb;
        invalidate();
    }

    /**
     * Width in pixels of the ring's stroke. The ring is inset by half of it, so it stays inside
     * the padded area; the thumb may reach into the padding.
     */
    public void setArcWidth(int arcWidth) {
        this.arcWidth = arcWidth;
        arcPaint.setStrokeWidth(arcWidth);
        progressPaint.setStrokeWidth(arcWidth);
        invalidate();
    }

    /**
     * Keeps the view square when a side is not fixed, so a wrap_content side, or the unspecified
     * height inside a ScrollView, takes the size of the other.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            height = (heightMode == MeasureSpec.AT_MOST) ? Math.min(width, height) : width;
        } else if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
            width = (widthMode == MeasureSpec.AT_MOST) ? Math.min(width, height) : height;
        } else if (widthMode != MeasureSpec.EXACTLY) {
            int side = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
            if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST)
                side = Math.min(width, height);
            else if (widthMode == MeasureSpec.AT_MOST)
                side = width;
            else if (heightMode == MeasureSpec.AT_MOST)
                side = height;
            width = side;
            height = side;
        }
        setMeasuredDimension(width, height);
    }

    /**
     * The ring is the largest circle that fits the padded area, centred in it.
     */
    private void updateArcRect() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        centerX = getPaddingLeft() + width / 2f;
        centerY = getPaddingTop() + height / 2f;
        arcRadius = Math.min(width, height) / 2f - arcWidth / 2f;
        arcRect.set(centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateArcRect();
        if (arcRadius <= 0)
            return;

        if (isRGBMode) {
            if (hueShader == null || hueCenterX != centerX || hueCenterY != centerY) {
                // SweepGradient starts at 3 o'clock; turning it back 90 degrees puts red (progress
                // 0) at 12 o'clock like the progress.
                hueShader = new SweepGradient(centerX, centerY, HUE_COLORS, null);
                Matrix matrix = new Matrix();
                matrix.setRotate(-90, centerX, centerY);
                hueShader.setLocalMatrix(matrix);
                hueCenterX = centerX;
                hueCenterY = centerY;
            }
            arcPaint.setShader(hueShader);
            canvas.drawCircle(centerX, centerY, arcRadius, arcPaint);
        } else {
            arcPaint.setShader(null);
            canvas.drawCircle(centerX, centerY, arcRadius, arcPaint);
            float sweep = 360f * progress / max;
            if (sweep > 0)
                canvas.drawArc(arcRect, -90, sweep, false, progressPaint);
        }

        if (isThumbVisible) {
            double angle = Math.toRadians(360.0 * progress / max - 90);
            float x = (float) (centerX + arcRadius * Math.cos(angle));
            float y = (float) (centerY + arcRadius * Math.sin(angle));
            if (thumb != null) {
                Rect bounds = thumb.getBounds();
                canvas.save();
                canvas.translate(x - bounds.exactCenterX(), y - bounds.exactCenterY());
                thumb.draw(canvas);
                canvas.restore();
            } else {
                canvas.drawCircle(x, y, Math.max(defaultThumbRadius, arcWidth / 2f), thumbPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                updateArcRect();
                // The middle of the circle is left alone: the angle there jumps with every pixel.
                if (arcRadius <= 0 || distanceFromCenter(event.getX(), event.getY()) < arcRadius / 4)
                    return false;
                isTracking = true;
                setPressed(true);
                requestParentDisallowIntercept(true);
                if (listener != null)
                    listener.onStartTrackingTouch(this);
                updateOnTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (isTracking)
                    updateOnTouch(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isTracking) {
                    isTracking = false;
                    setPressed(false);
                    requestParentDisallowIntercept(false);
                    if (listener != null)
                        listener.onStopTrackingTouch(this);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The finger's angle, clockwise from 12 o'clock, becomes 0..max-1; every touch update is
     * reported, even when the value did not change.
     */
    private void updateOnTouch(MotionEvent event) {
        double angle = Math.toDegrees(Math.atan2(event.getY() - centerY, event.getX() - centerX)) + 90;
        if (angle < 0)
            angle += 360;
        int touchProgress = (int) (angle / 360 * max);
        if (touchProgress >= max)
            touchProgress = max - 1;
        progress = touchProgress;

        if (listener != null)
            listener.onProgressChanged(this, progress, true);
        invalidate();
    }

    private float distanceFromCenter(float x, float y) {
        return (float) Math.hypot(x - centerX, y - centerY);
    }

    private void requestParentDisallowIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null)
            parent.requestDisallowInterceptTouchEvent(disallow);
    }
}
