package UI.Layout_Tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import hk.com.quavonex.netzhome.R;

/**
 * Arc seek bar with two thumbs, a low bound (thumb "1") and a high bound (thumb "2"), on a range
 * of 0..120 (the temperature bounds in °C + 40). The arc is a 270 degree dial open at the bottom:
 * 0 sits at the lower left, 60 at the top and 120 at the lower right. The part of the arc
 * between the two thumbs is drawn in the accent colour.
 *
 * Dragging moves the thumb nearer to the finger; a thumb cannot be dragged past the other one.
 * Touches are ignored while the view is disabled.
 */
public class DualSeekArc extends View {

    public interface OnSeekArcChangeListener {
        /**
         * progress is the value of the thumb that moved. fromUser is true for touches and false
         * for setProgress.
         */
        void onProgressChanged(DualSeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(DualSeekArc seekArc);

        void onStopTrackingTouch(DualSeekArc seekArc);
    }

    private static final int THUMB_NONE = 0;
    private static final int THUMB_LOW = 1;
    private static final int THUMB_HIGH = 2;

    /**
     * Canvas angles, measured clockwise from 3 o'clock: the arc starts at 7:30 and runs through
     * 12 o'clock to 4:30.
     */
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;
    private static final int DEFAULT_SIZE_DP = 200;

    private int max = 120;
    private int progressLow = 0;
    private int progressHigh = 120;
    private int arcWidth;
    private int progressWidth;
    private boolean isTouchInside = false;
    private Drawable thumbLow;
    private Drawable thumbHigh;
    private float defaultThumbRadius;
    private float touchSlop;

    // The thumb being dragged; THUMB_NONE while both sit where the finger landed and the first
    // move has not yet shown which way it goes.
    private int activeThumb = THUMB_NONE;
    private boolean isTracking = false;

    private Paint arcPaint;
    private Paint progressPaint;
    private Paint thumbPaint;
    private Paint thumbBorderPaint;
    private final RectF arcRect = new RectF();
    private float centerX, centerY, arcRadius;

    private OnSeekArcChangeListener listener;

    public DualSeekArc(Context context) {
        super(context);
        init(context);
    }

    public DualSeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DualSeekArc(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        arcWidth = (int) (8 * density);
        progressWidth = (int) (8 * density);
        defaultThumbRadius = 12 * density;
        touchSlop = 16 * density;

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.lighterGrey));
        arcPaint.setStrokeWidth(arcWidth);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.accent));
        progressPaint.setStrokeWidth(progressWidth);

        // The default thumb is a white dot ringed in the accent colour, so it shows on the accent
        // arc.
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(ContextCompat.getColor(context, R.color.white));

        thumbBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbBorderPaint.setStyle(Paint.Style.STROKE);
        thumbBorderPaint.setStrokeWidth(3 * density);
        thumbBorderPaint.setColor(ContextCompat.getColor(context, R.color.accent));
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sets thumb "1" (low) or "2" (high) to value, kept within 0..120, and reports it with
     * fromUser false. The thumbs are not checked against each other here, so the two bounds can be
     * loaded in either order. Any other thumb name is ignored.
     */
    public void setProgress(int value, String thumb) {
        int index = thumbIndex(thumb);
        if (index == THUMB_NONE)
            return;
        setThumbProgress(index, value, false);
    }

    /**
     * 1 gives the low bound and 2 the high bound; any other index gives 0.
     */
    public int getProgress(int thumbIndex) {
        switch (thumbIndex) {
            case THUMB_LOW:
                return progressLow;
            case THUMB_HIGH:
                return progressHigh;
            default:
                return 0;
        }
    }

    /**
     * Width in pixels of the accent arc between the thumbs.
     */
    public void setProgressWidth(int progressWidth) {
        this.progressWidth = progressWidth;
        progressPaint.setStrokeWidth(progressWidth);
        invalidate();
    }

    /**
     * Width in pixels of the grey background arc.
     */
    public void setArcWidth(int arcWidth) {
        this.arcWidth = arcWidth;
        arcPaint.setStrokeWidth(arcWidth);
        invalidate();
    }

    /**
     * false (the default) takes only touches on the arc; true also takes touches inside the
     * circle. The middle quarter of the radius is ignored either way.
     */
    public void setTouchInSide(boolean isTouchInside) {
        this.isTouchInside = isTouchInside;
    }

    /**
     * The drawable is drawn centred on the thumb's point on the arc whatever its bounds are, so
     * bounds preset to (-40,-40,40,40) give an 80x80 thumb. A drawable without bounds gets its
     * intrinsic size; null goes back to the default dot. The same drawable may serve both
     * thumbs.
     */
    public void setThumbImages(Drawable drawable, String thumb) {
        if (drawable != null && drawable.getBounds().isEmpty()) {
            int w = Math.max(drawable.getIntrinsicWidth(), 0);
            int h = Math.max(drawable.getIntrinsicHeight(), 0);
            drawable.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        }
        switch (thumbIndex(thumb)) {
            case THUMB_LOW:
                thumbLow = drawable;
                break;
            case THUMB_HIGH:
                thumbHigh = drawable;
                break;
            default:
                return;
        }
        invalidate();
    }

    private int thumbIndex(String thumb) {
        if ("1".equals(thumb))
            return THUMB_LOW;
        if ("2".equals(thumb))
            return THUMB_HIGH;
        return THUMB_NONE;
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
     * The arc's circle is centred in the padded area and inset far enough that the strokes and
     * the thumbs stay inside the view.
     */
    private void updateArcRect() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        centerX = getPaddingLeft() + width / 2f;
        centerY = getPaddingTop() + height / 2f;
        float inset = Math.max(Math.max(arcWidth, progressWidth) / 2f, Math.max(thumbExtent(thumbLow), thumbExtent(thumbHigh)));
        arcRadius = Math.min(width, height) / 2f - inset;
        arcRect.set(centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius);
    }

    /**
     * How far the thumb reaches from its centre.
     */
    private float thumbExtent(Drawable thumb) {
        if (thumb == null)
            return defaultThumbRadius;
        Rect bounds = thumb.getBounds();
        return Math.max(bounds.width(), bounds.height()) / 2f;
    }

    private float progressToAngle(int progress) {
        return START_ANGLE + SWEEP_ANGLE * progress / max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateArcRect();
        if (arcRadius <= 0)
            return;

        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);

        float lowAngle = progressToAngle(progressLow);
        float highAngle = progressToAngle(progressHigh);
        if (highAngle > lowAngle)
            canvas.drawArc(arcRect, lowAngle, highAngle - lowAngle, false, progressPaint);

        drawThumb(canvas, thumbLow, lowAngle);
        drawThumb(canvas, thumbHigh, highAngle);
    }

    private void drawThumb(Canvas canvas, Drawable thumb, float angle) {
        double radians = Math.toRadians(angle);
        float x = (float) (centerX + arcRadius * Math.cos(radians));
        float y = (float) (centerY + arcRadius * Math.sin(radians));
        if (thumb != null) {
            Rect bounds = thumb.getBounds();
            canvas.save();
            canvas.translate(x - bounds.exactCenterX(), y - bounds.exactCenterY());
            thumb.draw(canvas);
            canvas.restore();
        } else {
            canvas.drawCircle(x, y, defaultThumbRadius, thumbPaint);
            canvas.drawCircle(x, y, defaultThumbRadius, thumbBorderPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!isTouchOnArc(event.getX(), event.getY()))
                    return false;
                isTracking = true;
                setPressed(true);
                requestParentDisallowIntercept(true);
                if (listener != null)
                    listener.onStartTrackingTouch(this);
                int touchProgress = touchToProgress(event.getX(), event.getY());
                activeThumb = pickThumb(touchProgress);
                updateOnTouch(touchProgress);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (isTracking)
                    updateOnTouch(touchToProgress(event.getX(), event.getY()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isTracking) {
                    isTracking = false;
                    activeThumb = THUMB_NONE;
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

    private boolean isTouchOnArc(float x, float y) {
        updateArcRect();
        if (arcRadius <= 0)
            return false;
        float distance = (float) Math.hypot(x - centerX, y - centerY);
        // The angle in the middle of the circle jumps with every pixel.
        if (distance < arcRadius / 4)
            return false;
        float band = Math.max(Math.max(arcWidth, progressWidth) / 2f, Math.max(thumbExtent(thumbLow), thumbExtent(thumbHigh))) + touchSlop;
        return isTouchInside || distance >= arcRadius - band;
    }

    /**
     * The finger's angle along the arc becomes 0..120. In the gap at the bottom the value snaps
     * to the nearer end, so a drag past an end stays there instead of jumping to the other one.
     */
    private int touchToProgress(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - centerY, x - centerX)) - START_ANGLE;
        while (angle < 0)
            angle += 360;
        if (angle > SWEEP_ANGLE)
            return (angle - SWEEP_ANGLE < (360 - SWEEP_ANGLE) / 2) ? max : 0;
        return (int) Math.round(angle / SWEEP_ANGLE * max);
    }

    /**
     * The nearer thumb moves. When both sit on the same value as the touch, the choice waits for
     * the first move (see updateOnTouch).
     */
    private int pickThumb(int touchProgress) {
        int toLow = Math.abs(touchProgress - progressLow);
        int toHigh = Math.abs(touchProgress - progressHigh);
        if (toLow < toHigh)
            return THUMB_LOW;
        if (toHigh < toLow)
            return THUMB_HIGH;
        if (touchProgress > progressHigh)
            return THUMB_HIGH;
        if (touchProgress < progressLow)
            return THUMB_LOW;
        return THUMB_NONE;
    }

    /**
     * Moves the dragged thumb, stopping it at the other thumb, and reports the value on every
     * touch update.
     */
    private void updateOnTouch(int touchProgress) {
        if (activeThumb == THUMB_NONE) {
            if (touchProgress < progressLow)
                activeThumb = THUMB_LOW;
            else if (touchProgress > progressHigh)
                activeThumb = THUMB_HIGH;
        }

        switch (activeThumb) {
            case THUMB_LOW:
                setThumbProgress(THUMB_LOW, Math.min(touchProgress, progressHigh), true);
                break;
            case THUMB_HIGH:
                setThumbProgress(THUMB_HIGH, Math.max(touchProgress, progressLow), true);
                break;
            default:
                setThumbProgress(THUMB_LOW, progressLow, true);
                break;
        }
    }

    private void setThumbProgress(int index, int value, boolean fromUser) {
        if (value < 0)
            value = 0;
        if (value > max)
            value = max;

        if (index == THUMB_LOW)
            progressLow = value;
        else
            progressHigh = value;

        if (listener != null)
            listener.onProgressChanged(this, value, fromUser);
        invalidate();
    }

    private void requestParentDisallowIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null)
            parent.requestDisallowInterceptTouchEvent(disallow);
    }
}
