/*
 * Shows a one-button message dialog. One constructor takes a string resource id and the other
 * takes a literal string. onCreate picks what to display based on which one was given. Tapping the
 * OK view closes the dialog.
 */
package hk.com.quavonex.netzhome.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import hk.com.quavonex.netzhome.R;

public class AlertDialog extends Dialog implements
        View.OnClickListener {

    private Context mContext;
    /**
     * Read only when display_msg is null; the literal-string constructor leaves it at 0.
     */
    private int resId;
    private String display_msg;

    public TextView ok;
    public TextView title;
    public TextView msg;

    public AlertDialog(Context context, int _resId) {
        super(context);
        this.resId = _resId;
        this.mContext = context;
    }

    public AlertDialog(Context context, String _display_msg) {
        super(context);
        this.display_msg = _display_msg;
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_alert_dialog);
        ok = (TextView) findViewById(R.id.custom_alert_dialog_ok);
        title = (TextView) findViewById(R.id.custom_alert_dialog_title);
        msg = (TextView) findViewById(R.id.custom_alert_dialog_msg);

        // A null display_msg marks the resource-id constructor, which shows the error title. A
        // literal message hides the title view entirely.
        if (display_msg == null) {
            if (title != null) title.setText(R.string.error);
            if (msg != null) msg.setText(resId);
        } else {
            if (title != null) title.setVisibility(View.GONE);
            if (msg != null) msg.setText(display_msg);
        }
        ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.custom_alert_dialog_ok:
                dismiss();
                break;
            default:
                break;
        }
    }
}
