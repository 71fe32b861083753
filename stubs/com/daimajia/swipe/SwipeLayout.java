/*
 * Stand-in for the AndroidSwipeLayout library (com.daimajia.swipe), which no registry serves:
 * written from its callers in this app (HomeSettingListAdapter, RoomDetailDeviceAdapter) and the
 * row layouts that use it as an XML tag (no custom attributes).
 *
 * A FrameLayout whose first child is the bottom view (e.g. a delete button) and whose last child
 * is the surface view. The bottom view lies under the surface at its right edge (or the left edge
 * when its layout_gravity says left/start; with no horizontal gravity it goes to the right). A
 * horizontal drag moves the surface sideways by up to the bottom view's width to reveal it; on
 * release it settles open or closed (by position or fling direction). While closed, the bottom
 * view is made INVISIBLE so a see-through surface does not show it. Taps still reach the children
 * and the layout's own click listener; a tap the layout kept for itself while it is not clickable
 * is passed on as a click to the nearest clickable ancestor. Turning swiping off closes it.
 */
package com.daimajia.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    public enum Status {
        Middle,
        Open,
        Close
    }

    private static final int SETTLE_DURATION_MS = 200;

    private final int touchSlop;
    private final int minFlingVelocity;

    private boolean swipeEnabled = true;
    /** Current sideways offset of the surface (its translationX). */
    private float offset;
    private boolean dragging;
    private float downX;
    private float downY;
    private float dragStartX;
    private float dragStartOffset;
    private VelocityTracker velocityTracker;
    private ValueAnimator settleAnimator;
    /** A touch that went down on this layout itself and has not moved past the slop. */
    private boolean tapCandidate;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /** Turns swiping on or off. Turning it off also closes the layout at once. */
    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
        if (!enabled) {
            dragging = false;
            cancelSettle();
            setOffset(0);
        }
    }

    public Status getOpenStatus() {
        if (offset == 0) {
            return Status.Close;
        }
        View bottom = getBottomView();
        if (bottom != null && Math.abs(offset) >= bottom.getWidth()) {
            return Status.Open;
        }
        return Status.Middle;
    }

    private View getSurfaceView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View getBottomView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    /** True when the bottom view sits at the left edge, so the surface moves right. */
    private boolean revealsFromLeft() {
        View bottom = getBottomView();
        if (bottom == null) {
            return false;
        }
        LayoutParams lp = (LayoutParams) bottom.getLayoutParams();
        if (lp.gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
            return false;
        }
        int gravity = Gravity.getAbsoluteGravity(lp.gravity, getLayoutDirection());
        return (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
    }

    private float clampOffset(float value) {
        View bottom = getBottomView();
        int range = bottom != null ? bottom.getWidth() : 0;
        if (revealsFromLeft()) {
            return Math.max(0, Math.min(range, value));
        }
        return Math.max(-range, Math.min(0, value));
    }

    private void setOffset(float value) {
        offset = value;
        View surface = getSurfaceView();
        if (surface != null) {
            surface.setTranslationX(value);
        }
        updateBottomVisibility();
    }

    private void updateBottomVisibility() {
        View bottom = getBottomView();
        if (bottom == null || bottom.getVisibility() == GONE) {
            return;
        }
        int wanted = offset == 0 ? INVISIBLE : VISIBLE;
        if (bottom.getVisibility() != wanted) {
            bottom.setVisibility(wanted);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = getBottomView();
        if (bottomView != null && bottomView.getVisibility() != GONE) {
            LayoutParams lp = (LayoutParams) bottomView.getLayoutParams();
            if (lp.gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
                // No horizontal gravity given: the bottom view goes to the right edge.
                int width = bottomView.getMeasuredWidth();
                int childRight = getWidth() - getPaddingRight() - lp.rightMargin;
                bottomView.layout(childRight - width, bottomView.getTop(), childRight, bottomView.getBottom());
            }
        }
        if (settleAnimator == null && !dragging) {
            float clamped = clampOffset(offset);
            if (offset != 0 && Math.abs(offset) != Math.abs(clamped)) {
                // The bottom view changed size while open: stay fully open.
                clamped = revealsFromLeft() ? bottomWidth() : -bottomWidth();
            }
            setOffset(clamped);
        } else {
            updateBottomVisibility();
        }
    }

    private int bottomWidth() {
        View bottom = getBottomView();
        return bottom != null ? bottom.getWidth() : 0;
    }

    private boolean canSwipe() {
        return swipeEnabled && getBottomView() != null && getSurfaceView() != null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canSwipe()) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                resetVelocity();
                trackVelocity(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (!dragging && shouldStartDrag(ev)) {
                    startDrag(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                resetVelocity();
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canSwipe()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                resetVelocity();
                trackVelocity(ev);
                tapCandidate = true;
                super.onTouchEvent(ev);
                // Keep the gesture so a later sideways move can still be followed.
                return true;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    tapCandidate = false;
                }
                if (!dragging && shouldStartDrag(ev)) {
                    startDrag(ev);
                    // The gesture is a swipe now, not a press: drop the pressed / long-press state.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    setOffset(clampOffset(dragStartOffset + ev.getX() - dragStartX));
                    return true;
                }
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_UP:
                trackVelocity(ev);
                if (dragging) {
                    dragging = false;
                    settle(currentVelocity());
                    resetVelocity();
                    return true;
                }
                resetVelocity();
                super.onTouchEvent(ev);
                if (tapCandidate && !isClickable()) {
                    // This layout kept the touch (to be able to follow a swipe), so a plain tap
                    // is handed to the nearest clickable ancestor, which would have had it
                    // otherwise.
                    performAncestorClick();
                }
                tapCandidate = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                tapCandidate = false;
                if (dragging) {
                    dragging = false;
                    settle(0);
                    resetVelocity();
                    return true;
                }
                resetVelocity();
                super.onTouchEvent(ev);
                return true;
            default:
                super.onTouchEvent(ev);
                return true;
        }
    }

    private boolean shouldStartDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        // Only a move that can change the offset (open further / close) starts a swipe.
        return clampOffset(offset + dx) != offset;
    }

    private void performAncestorClick() {
        ViewParent parent = getParent();
        while (parent instanceof View) {
            View view = (View) parent;
            if (view.isClickable()) {
                view.performClick();
                return;
            }
            parent = view.getParent();
        }
    }

    private void startDrag(MotionEvent ev) {
        cancelSettle();
        tapCandidate = false;
        dragging = true;
        dragStartX = ev.getX();
        dragStartOffset = offset;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void settle(float velocityX) {
        int range = bottomWidth();
        boolean fromLeft = revealsFromLeft();
        boolean open;
        if (Math.abs(velocityX) > minFlingVelocity) {
            open = fromLeft ? velocityX > 0 : velocityX < 0;
        } else {
            open = Math.abs(offset) > range / 2f;
        }
        float target = open ? (fromLeft ? range : -range) : 0;
        animateTo(target);
    }

    private void animateTo(float target) {
        cancelSettle();
        if (offset == target) {
            setOffset(target);
            return;
        }
        final ValueAnimator animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(SETTLE_DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        final float end = target;
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (settleAnimator == animator) {
                    settleAnimator = null;
                }
                if (!cancelled) {
                    setOffset(end);
                }
            }
        });
        settleAnimator = animator;
        animator.start();
    }

    private void cancelSettle() {
        if (settleAnimator != null) {
            ValueAnimator animator = settleAnimator;
            settleAnimator = null;
            animator.cancel();
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private float currentVelocity() {
        if (velocityTracker == null) {
            return 0;
        }
        velocityTracker.computeCurrentVelocity(1000);
        return velocityTracker.getXVelocity();
    }

    private void resetVelocity() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (settleAnimator != null) {
            // Jump to where the running settle was going.
            settleAnimator.end();
        }
        resetVelocity();
        super.onDetachedFromWindow();
    }
}
