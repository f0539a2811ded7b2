/*
 * An abstract user interface for the engine: subclasses show dialogs, a progress bar, a waiting
 * screen, notifications, popups and toasts, and hand user answers back through an ICallback.
 */
package com.telmeno.naosdk.api;

import java.util.ArrayList;

/**
 * User interface the engine shows its dialogs, progress and notifications through.
 */
public abstract class IUIHelper {
    public abstract void dismissWaitingScreen();

    public abstract void hideProgressBar();

    public abstract void showAlertDialog(String title, String msg, ICallback callback);

    public abstract void showNotification(String title, String msg, int notificationId);

    public abstract void showPopup(String title, String msg);

    public abstract void showProgressBar(String title, String msg, boolean isCancelable, ICallback callback, boolean isHorizontal);

    /**
     * The callback hears the user's answer to the list of items as a String.
     */
    public abstract void showSelectionDialog(String dialogTitle, ArrayList<String> items, ICallback callback);

    public abstract void showToast(String text);

    public abstract void showWaitingScreen(String msg);

    public abstract void showWaitingScreenWithTimeOut(String msg, int timeOutMillis);

    /**
     * Moves the progress bar that showProgressBar put up.
     */
    public abstract void updateProgressBar(int step);
}
