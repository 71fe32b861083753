/*
 * A plain Dialog that takes its theme and content layout from the constructor's arguments.
 */
package hk.com.quavonex.netzhome.utils;

import android.app.Dialog;
import android.content.Context;

public class TakePhotoDialog extends Dialog {

    public TakePhotoDialog(Context context, int theme, int layoutResID) {
        super(context,theme);
        this.setContentView(layoutResID);

    }
}
