/*
 * Builds and shows a small centered loading spinner on a half-dimmed background. Each shorter show
 * overload fills in defaults (indeterminate false, not cancelable, no cancel listener) and hands
 * off to the six-argument version. That version sets up the window, adds the spinner content and
 * shows the dialog. The constructor only applies the LoadingDialog style, so show is the path that
 * produces a usable spinner.
 */
package io.cyriren.pa.castledefenseapp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class LoadingProgressDialog extends Dialog{
    public static LoadingProgressDialog show(Context context, CharSequence title,
                                             CharSequence message) {
        return show(context, title, message, false);
    }

    public static LoadingProgressDialog show(Context context, CharSequence title,
                                             CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false, null);
    }

    public static LoadingProgressDialog show(Context context, CharSequence title,
                                             CharSequence message, boolean indeterminate, boolean cancelable) {
        return show(context, title, message, indeterminate, cancelable, null);
    }

    public static LoadingProgressDialog show(Context context, CharSequence title,
                                             CharSequence message, boolean indeterminate,
                                             boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        LoadingProgressDialog dialog = new LoadingProgressDialog(context);
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        // The dim flag is cleared, dimAmount is set to 0.5, and the flag is added again, so the
        // window behind ends up darkened at half strength.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount=0.5f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        ProgressBar progressBar=new ProgressBar(context);
        // Gives the spinner a custom indeterminate drawable in place of the platform default
        // animation.
        progressBar.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progress_bar_drawable));

        LinearLayout linearLayout=new LinearLayout(context);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setBackgroundResource(R.drawable.loading_icon_new);
        // The spinner fills its 80×80 container, and the container's background image shows around
        // it; these LayoutParams sizes are raw pixels, not dp.
        linearLayout.addView(
                progressBar,
                new LinearLayout.LayoutParams(80, 80));
        // addContentView attaches the container without replacing the dialog's existing content,
        // again at 80×80 pixels.
        dialog.addContentView(linearLayout,new LinearLayout.LayoutParams(80,80));
        // The dialog is shown only when there is a context. Any exception from show is swallowed,
        // and the dialog is still returned, so a caller may hold a dialog that never appeared.
        if(context!=null) {
            try {
                dialog.show();
            } catch (Exception ex) {

            }
        }
        return dialog;
    }

    /**
     * The style is applied here; the content is added only by the static show method.
     */
    public LoadingProgressDialog(Context context) {
        super(context, R.style.LoadingDialog);
    }
}
