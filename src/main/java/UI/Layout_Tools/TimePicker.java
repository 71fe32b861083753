package UI.Layout_Tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import hk.com.quavonex.netzhome.R;

/**
 * Circular picker for a start and an end time on a 12-hour clock face. It holds the four values
 * itself, hours 0..11 and minutes 0..59, and the owner reads and writes them directly; the AM/PM
 * half is the owner's business.
 *
 * setState chooses which of the four values the ring edits. In hour mode the ring is numbered
 * 12, 1 .. 11 and the span from the start time to the end time is shaded; in minute mode it is
 * numbered 00, 05 .. 55. A dot in the accent colour marks the edited value. Touching or dragging
 * on the ring sets that value to the nearest hour or minute under the finger and reports it with
 * fromUser true; lifting the finger calls onStopTrackingTouch.
 */
public class TimePicker extends View {

    public interface OnSeekArcChangeListener {
        /**
         * progress is the new value of the edited field. fromUser is true for touches and false
         * for setProgress.
         */
        void onProgressChanged(TimePicker seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(TimePicker seekArc);

        void onStopTrackingTouch(TimePicker seekArc);
    }

    private static final int HOURS = 12;
    private static final int MINUTES = 60;
    private static final int DEFAULT_SIZE_DP = 240;

    /**
     * Start and end of the timer: hours 0..11, minutes 0..59.
     */
    public int startHour = 0;
    public int startMinute = 0;
    public int endHour = 0;
    public int endMinute = 0;

    // Which value the ring edits; the picker opens on the start hour.
    private boolean isEditingMinute = false;
    private boolean isFrom = true;
    private boolean isTracking = false;

    private int arcWidth;
    private int scaledSize;

    private Paint ringPaint;
    private Paint spanPaint;
    private Paint thumbPaint;
    private Paint textPaint;
    private final RectF arcRect = new RectF();
    private float centerX, centerY, arcRadius;

    private OnSeekArcChangeListener listener;

    public TimePicker(Context context) {
        super(context);
        init(context);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        float density = getDensity();
        arcWidth = (int) (32 * density);
        scaledSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics());

        int accent = ContextCompat.getColor(context, R.color.accent);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.argb(0x55, 0xFF, 0xFF, 0xFF));
        ringPaint.setStrokeWidth(arcWidth);

        spanPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        spanPaint.setStyle(Paint.Style.STROKE);
        spanPaint.setColor(Color.argb(0x80, Color.red(accent), Color.green(accent), Color.blue(accent)));
        spanPaint.setStrokeWidth(arcWidth);

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(accent);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(ContextCompat.getColor(context, R.color.white));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(scaledSize);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Chooses the value the ring edits: the minute (editingMinute true) or the hour, of the start
     * (isFrom true) or the end time.
     */
    public void setState(boolean editingMinute, boolean isFrom) {
        this.isEditingMinute = editingMinute;
        this.isFrom = isFrom;
        invalidate();
    }

    /**
     * Puts the edited value at progress (taken modulo 12 for hours and 60 for minutes, so 12 and
     * 60 become 0) and reports it with fromUser false.
     */
    public void setProgress(int progress) {
        updateValue(progress, false);
    }

    /**
     * Redraws the face after the owner changed the start or end time directly.
     */
    public void updateInformation() {
        invalidate();
    }

    public float getDensity() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Width in pixels of the ring. The ring is inset by half of it, so it stays inside the padded
     * area.
     */
    public void setArcWidth(int arcWidth) {
        this.arcWidth = arcWidth;
        ringPaint.setStrokeWidth(arcWidth);
        spanPaint.setStrokeWidth(arcWidth);
        invalidate();
    }

    /**
     * Size in pixels of the numbers on the ring; the dot marking the edited value grows with it.
     */
    public void setScaledSize(int scaledSize) {
        this.scaledSize = scaledSize;
        textPaint.setTextSize(scaledSize);
        invalidate();
    }

    private int range() {
        return isEditingMinute ? MINUTES : HOURS;
    }

    private int getValue() {
        if (isFrom)
            return isEditingMinute ? startMinute : startHour;
        return isEditingMinute ? endMinute : endHour;
    }

    private void updateValue(int value, boolean fromUser) {
        int range = range();
        value = ((value % range) + range) % range;

        if (isFrom) {
            if (isEditingMinute)
                startMinute = value;
            else
                startHour = value;
        } else {
            if (isEditingMinute)
                endMinute = value;
            else
                endHour = value;
        }

        if (listener != null)
            listener.onProgressChanged(this, value, fromUser);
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
            int side = (int) (DEFAULT_SIZE_DP * getDensity());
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

    /**
     * Clock angle in degrees, clockwise from 12 o'clock, of a value of the edited kind.
     */
    private float valueToAngle(int value) {
        return 360f * value / range();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateArcRect();
        if (arcRadius <= 0)
            return;

        canvas.drawCircle(centerX, centerY, arcRadius, ringPaint);

        // The span only makes sense on the hour face: a 12-hour angle of the start and end times,
        // minutes included.
        if (!isEditingMinute) {
            float startAngle = (startHour % HOURS) * 30f + (startMinute % MINUTES) * 0.5f;
            float endAngle = (endHour % HOURS) * 30f + (endMinute % MINUTES) * 0.5f;
            float sweep = ((endAngle - startAngle) % 360 + 360) % 360;
            if (sweep > 0)
                canvas.drawArc(arcRect, startAngle - 90, sweep, false, spanPaint);
        }

        double thumbAngle = Math.toRadians(valueToAngle(getValue()) - 90);
        float thumbRadius = Math.max(arcWidth / 2f, scaledSize * 0.9f);
        canvas.drawCircle((float) (centerX + arcRadius * Math.cos(thumbAngle)),
                (float) (centerY + arcRadius * Math.sin(thumbAngle)), thumbRadius, thumbPaint);

        // Twelve numbers around the ring: the hours, or every fifth minute.
        float textOffset = (textPaint.ascent() + textPaint.descent()) / 2;
        for (int i = 0; i < 12; i++) {
            String label;
            if (isEditingMinute)
                label = String.format("%02d", i * 5);
            else
                label = (i == 0) ? "12" : String.valueOf(i);
            double angle = Math.toRadians(i * 30 - 90);
            float x = (float) (centerX + arcRadius * Math.cos(angle));
            float y = (float) (centerY + arcRadius * Math.sin(angle)) - textOffset;
            canvas.drawText(label, x, y, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                updateArcRect();
                // The middle of the face is left alone: the angle there jumps with every pixel.
                if (arcRadius <= 0 || Math.hypot(event.getX() - centerX, event.getY() - centerY) < arcRadius / 4)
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
     * The finger's clock angle is rounded to the nearest hour (30 degrees) or minute (6 degrees).
     * Every touch update is reported, even when the value did not change, so touching the value
     * already shown still confirms it.
     */
    private void updateOnTouch(MotionEvent event) {
        double angle = Math.toDegrees(Math.atan2(event.getY() - centerY, event.getX() - centerX)) + 90;
        if (angle < 0)
            angle += 360;
        updateValue((int) Math.round(angle / 360 * range()), true);
    }

    private void requestParentDisallowIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null)
            parent.requestDisallowInterceptTouchEvent(disallow);
    }
}
