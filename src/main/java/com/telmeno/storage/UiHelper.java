package com.telmeno.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.ale.omniaccess.stellarlbs.installer.R;

/**
 * Helper for UI
 */
public class UiHelper {

    /**
     * Hide soft keyboard.
     * @param context Context used to get the input method service
     * @param activity Activity holding the focused view
     */
    public static final void hideKeyboard(final Context context, Activity activity) {
        // Nothing is hidden when no view has focus, because the window token comes from the
        // focused view. HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && activity != null && activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Show an Android default alert dialog.
     * @param activity Activity where the dialog will be displayed.
     * @param message Text message
     */
    public static final void showAlert(final Activity activity, final String message) {
        // Avoid showing alerts in a finishing activity.
        if (!activity.isFinishing()) {
            // The dialog is built and shown on the UI thread, so callers may call this from any
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setTitle(R.string.app_name)
                            .setMessage(message)
                            .setIcon(R.drawable.ic_application)
                            .setNegativeButton("OK", null);
                    
                    alert.show();
                }
            });
        }
    }

    /**
     * Show an Android default progress dialog.
     * @param activity Activity where the dialog will be displayed.
     * @param title The dialog title text.
     * @param message The dialog message text.
     * @param isBarProgressDialog true to show a horizontal progress bar from 0 to 100.
     * @return the progress dialog object created.
     */
    public static ProgressDialog showProgressDialog(final Activity activity, String title, String message, final boolean isBarProgressDialog) {
        // The dialog is created on the calling thread but shown later on the UI thread. It may not
        // be visible yet when it is returned.
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // The back key cannot dismiss it, so the caller must always dismiss the returned dialog.
        dialog.setCancelable(false);

        if(isBarProgressDialog) {
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The range is 0 to 100, so callers pass a percentage to setProgress.
            dialog.setProgress(0);
            dialog.setMax(100);
        }

        if(!activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }
        return dialog;
    }
}
