/*
 * Stand-in for the BubbleActions library (me.samthompson.bubbleactions), which no registry
 * serves: written from its callers in this app (RecyclerAdapter, RoomDetailDeviceAdapter, which
 * call BubbleActions.on(view).addAction(label, iconRes, callback)....show() from a long press).
 *
 * show() opens a small PopupWindow centred above the view (below it when there is no room above)
 * holding one button per action, in the order added: the icon with its label under it. Tapping a
 * button closes the popup and runs that action's Callback; tapping outside or Back only closes it.
 * The views are built in code (no layout resources).
 */
package me.samthompson.bubbleactions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class BubbleActions {

    private static final int ICON_SIZE_DP = 40;
    private static final int PADDING_DP = 8;

    private final View anchor;
    private final List<Action> actions = new ArrayList<>();

    private BubbleActions(View anchor) {
        this.anchor = anchor;
    }

    /** Starts a popup of actions for the given view. */
    public static BubbleActions on(View view) {
        return new BubbleActions(view);
    }

    /** Adds a button with this label and drawable; tapping it runs the callback. */
    public BubbleActions addAction(CharSequence label, int iconRes, Callback callback) {
        actions.add(new Action(label, iconRes, callback));
        return this;
    }

    /** Shows the popup next to the view. Does nothing for a view not in a window. */
    public void show() {
        if (actions.isEmpty() || anchor.getWindowToken() == null) {
            return;
        }
        Context context = anchor.getContext();
        int padding = dp(context, PADDING_DP);
        int iconSize = dp(context, ICON_SIZE_DP);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(context, 24));
        background.setStroke(Math.max(1, dp(context, 1)), Color.LTGRAY);
        bar.setBackground(background);

        final PopupWindow popup = new PopupWindow(bar,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);

        for (final Action action : actions) {
            LinearLayout button = new LinearLayout(context);
            button.setOrientation(LinearLayout.VERTICAL);
            button.setGravity(Gravity.CENTER_HORIZONTAL);
            button.setPadding(padding, 0, padding, 0);
            button.setClickable(true);
            button.setContentDescription(action.label);

            ImageView icon = new ImageView(context);
            if (action.iconRes != 0) {
                icon.setImageResource(action.iconRes);
            }
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            button.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

            TextView text = new TextView(context);
            text.setText(action.label);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            text.setTextColor(Color.DKGRAY);
            text.setGravity(Gravity.CENTER);
            button.addView(text, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    if (action.callback != null) {
                        action.callback.doAction();
                    }
                }
            });
            bar.addView(button);
        }

        bar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupWidth = bar.getMeasuredWidth();
        int popupHeight = bar.getMeasuredHeight();

        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int x = location[0] + anchor.getWidth() / 2 - popupWidth / 2;
        int y = location[1] - popupHeight;
        if (y < 0) {
            y = location[1] + anchor.getHeight();
        }
        int windowWidth = anchor.getRootView().getWidth();
        if (windowWidth > 0) {
            x = Math.min(x, windowWidth - popupWidth);
        }
        x = Math.max(0, x);

        // The finger that long-pressed is still down on the view. As when the popup takes the
        // window focus on a device, the press is dropped so lifting the finger is not a click.
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        anchor.onTouchEvent(cancel);
        cancel.recycle();

        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static final class Action {
        final CharSequence label;
        final int iconRes;
        final Callback callback;

        Action(CharSequence label, int iconRes, Callback callback) {
            this.label = label;
            this.iconRes = iconRes;
            this.callback = callback;
        }
    }
}
