package UI.Layout_Tools;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Touch feedback shared by the screens' image buttons.
 */
public class UIListeners {

    /**
     * Tints each image with the colour while it is held down and puts its previous colour filter
     * back on release or cancel, so a filter the screen set itself (e.g. the accent on the alarm
     * icon) survives a tap. The listener returns false, so the views' own click handling still
     * runs. Null views are skipped, because some screens pass buttons their layout lacks.
     */
    public static void setBtnOnTouch(Context context, int colorRes, ImageView... views) {
        if (views == null)
            return;

        for (final ImageView view : views) {
            if (view == null)
                continue;

            final int color = ContextCompat.getColor(context != null ? context : view.getContext(), colorRes);

            view.setOnTouchListener(new View.OnTouchListener() {
                // The filter the view had before the press, restored on release.
                private ColorFilter previousFilter;
                private boolean isPressed = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            if (!isPressed) {
                                previousFilter = view.getColorFilter();
                                isPressed = true;
                            }
                            view.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (isPressed) {
                                view.setColorFilter(previousFilter);
                                previousFilter = null;
                                isPressed = false;
                            }
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }
    }
}
