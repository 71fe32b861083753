package hk.com.quavonex.netzhome.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Spinner dialog with a title line under the spinner, on a transparent window. The view is built
 * in code, so the setters work before and after show().
 */
public class MyProgressDialog extends Dialog {

    private ProgressBar progressBar;
    private TextView titleText;

    public MyProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        progressBar = new ProgressBar(context);
        progressBar.setBackgroundColor(Color.TRANSPARENT);
        layout.addView(progressBar);

        titleText = new TextView(context);
        titleText.setTextColor(Color.WHITE);
        titleText.setGravity(Gravity.CENTER);
        titleText.setVisibility(TextView.GONE);
        layout.addView(titleText);

        setContentView(layout);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Sets the spinner's visibility (View.VISIBLE, View.INVISIBLE or View.GONE).
     */
    public void setProgressBarVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    /**
     * Shows the text under the spinner. An empty or null title hides the line.
     */
    public void changeDialogTitle(String title) {
        titleText.setText(title);
        titleText.setVisibility(title == null || title.isEmpty() ? TextView.GONE : TextView.VISIBLE);
    }
}
