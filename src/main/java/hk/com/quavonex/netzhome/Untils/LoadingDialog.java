/*
 * Builds a dialog holding only a spinning ProgressBar, with a transparent window background so
 * just the spinner shows.
 */
package hk.com.quavonex.netzhome.Untils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

public class LoadingDialog {

    /**
     * The dialog is created but not shown; the caller decides when to show or dismiss it.
     */
    public static AlertDialog Create(Context con){
        AlertDialog.Builder builder = new AlertDialog.Builder(con);
        ProgressBar progressBar = new ProgressBar(con);
        progressBar.setBackgroundColor(Color.TRANSPARENT);
        builder.setView(progressBar);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}
