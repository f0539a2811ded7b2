/*
 * Shows UI requests on behalf of one Activity: dialogs, progress, toasts and notifications. The
 * outer helper takes each call on any thread and posts it to the main looper, where the private
 * DialogUiHelper runs it against the activity. The inner helper keeps a single ProgressDialog
 * field that the waiting screen, progress bar and timeout variants all share. Each new show
 * replaces that reference, so later dismiss, hide, update or timeout calls act on whichever dialog
 * was shown last. Several show methods return early when the activity is finishing.
 */
package com.telmeno.helpers.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.telmeno.naosdk.api.ICallback;
import com.telmeno.naosdk.api.IUIHelper;

import java.util.ArrayList;

public class ActivityUiHelper extends IUIHelper {

    /**
     * Does the actual UI work and must run on the main thread. The outer class routes every call
     * to it through its main-thread handler.
     */
    private class DialogUiHelper extends IUIHelper{
        Activity activity;
        ProgressDialog progressDialog;
        public DialogUiHelper(Activity activity) {
            this.activity = activity;
            // A dialog is created up front, so hideProgressBar has a non-null target even before
            // anything was shown.
            this.progressDialog = new ProgressDialog(activity);
        }

        @Override
        public void dismissWaitingScreen() {
            // The field is cleared after dismissing, so a repeated call does nothing, and
            // updateProgressBar and the timeout runnable then do nothing as well.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        @Override
        public void hideProgressBar() {
            // Unlike dismissWaitingScreen, this keeps the field. Once dismissWaitingScreen has set
            // it to null, this dismiss throws NullPointerException, which the catch only logs.
            try {
                progressDialog.dismiss();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void showAlertDialog(String title, String msg, ICallback callback) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(title)
                    .setMessage(msg)
                    .setIcon(android.R.drawable.ic_dialog_info);
            // OK reports onSuccess with an empty string. With a null callback, this is the
            // dialog's only button.
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null){
                        callback.onSuccess("");
                    }
                }
            });

            // The Cancel button, which reports onFailure, is added only when a callback exists.
            if(callback != null) {
                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null)
                        {
                            callback.onFailure("");
                        }
                    }
                });
            }
            alertDialogBuilder.show();
        }

        @Override
        public void showNotification(String title, String msg, int notificationId) {
            // Tapping the notification reopens this activity's class, reusing an instance already
            // at the top of the stack.
            Intent intent = new Intent(activity, activity.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A time-based action makes each intent distinct, so getActivity with the same request
            // code 0 does not match an earlier PendingIntent.
            intent.setAction(Long.toString(System.currentTimeMillis()));
            int flags = PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pIntent = PendingIntent.getActivity(activity, 0, intent, flags);

            String channelId = "notifications";
            NotificationCompat.Builder builder;
            builder = new NotificationCompat.Builder(activity, channelId);
            builder.setSmallIcon(android.R.drawable.ic_dialog_info);
            builder.setContentTitle(title);
            builder.setContentIntent(pIntent);
            builder.setContentText(msg);
            builder.setAutoCancel(false);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Runs on every call, because from API 26 a notification can only be posted to a
                // channel that exists.
                manager.createNotificationChannel(new NotificationChannel(channelId, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            }
            manager.notify(notificationId, builder.build());
        }

        @Override
        public void showPopup(String title, String msg) {
            if (activity.isFinishing()){return;}
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 500 ms before showing the dialog. The dialog's OK button has no
            // listener and just closes it.
            v.vibrate(500);
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }

        @Override
        public void showProgressBar(String title, String msg, boolean isCancelable, final ICallback callback, boolean isHorizontal) {
            if (activity.isFinishing()){return;}
            // Replaces the shared field, so an earlier dialog still on screen can no longer be
            // reached by hide or dismiss.
            this.progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(isCancelable);
            if (isCancelable) {
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onSuccess("");
                        }
                    }
                });
            }
            // Only the horizontal style shows a bar from 0 to 100 that updateProgressBar steps
            // through; otherwise the default spinner style is used.
            if (isHorizontal) {
                // horizontal progress bar with increment
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
            }
            progressDialog.show();
        }

        @Override
        public void showSelectionDialog(String dialogTitle, ArrayList<String> items, final ICallback callback) {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
            builderSingle.setTitle(dialogTitle);
            // Each string is shown in a single-choice row, and a tap selects the row by its
            // position.
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice);
            for(String item: items){
                arrayAdapter.add(item);
            }
            builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null){
                        callback.onFailure("");
                    }
                    dialog.dismiss();

                }
            });
            builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the index of the tapped row, mapped back to its string. For
                    // example, tapping the second row of [a, b] passes "b" to onSuccess.
                    String strName = arrayAdapter.getItem(which);
                    if (callback != null) {
                       callback.onSuccess(strName);
                    }
                    dialog.dismiss();
                }
            });
            builderSingle.show();

        }

        @Override
        public void showToast(String text) {
            if (activity.isFinishing()){return;}
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void showWaitingScreen(String msg) {
            if (activity.isFinishing()){return;}
            this.progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(msg);
            progressDialog.setMessage("Please wait..");
            progressDialog.show();

        }

        @Override
        public void showWaitingScreenWithTimeOut(String stringValue, int timeOutMillis) {
            if (activity.isFinishing()){return;}
            this.progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(stringValue);
            progressDialog.setMessage("Please wait..");
            progressDialog.show();
            // cancel() fires this listener but dismiss() does not, so only the timeout path shows
            // the failure toast.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    showToast("Operation failed");
                }
            });

            // Reads the field when it runs, not when it is posted. If dismissWaitingScreen cleared
            // the field first, nothing happens. If a newer dialog replaced it, that newer dialog
            // is cancelled instead.
            final Runnable runnable = new Runnable() {
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                    }
                }
            };
            // new Handler() binds to the current thread's looper, which is the main looper because
            // the outer class posts this call there.
            Handler handler = new Handler();
            handler.postDelayed(runnable, timeOutMillis);

        }

        @Override
        public void updateProgressBar(int step) {
            // The field is null after dismissWaitingScreen, so late updates are dropped.
            if (progressDialog != null) {
                progressDialog.setProgress(step);
            }
        }
    }
    /**
     * Every call goes through this one inner helper, bound to the activity given to the
     * constructor.
     */
    DialogUiHelper dialogHelper;
    /**
     * Bound to the main looper so that posted work runs on the UI thread whatever thread calls
     * these methods, in the order the calls were posted.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    public ActivityUiHelper(Activity activity) {
        this.dialogHelper = new DialogUiHelper(activity);
    }

    @Override
    public void dismissWaitingScreen() {
        // Posting defers the work, so this method returns before the dialog changes.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dialogHelper.dismissWaitingScreen();
            }
        });
    }

    @Override
    public void hideProgressBar() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dialogHelper.hideProgressBar();
            }
        });
    }

    @Override
    public void showAlertDialog(String title, String msg, ICallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dialogHelper.showAlertDialog(title, msg, callback);
            }
        });
    }

    @Override
    public void showNotification(String title, String msg, int notificationId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dialogHelper.showNotification(title, msg, notificationId);
            }
        });
    }

    @Override
    public void showPopup(String title, String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dialogHelper.showPopup(title, msg);
            }
        });
    }

    @Override
    public void showProgressBar(String title, String msg, boolean isCancelable, ICallback callback, boolean isHorizontal) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                dialogHelper.showProgressBar(title, msg, isCancelable, callback, isHorizontal);
            }
        });
    }

    @Override
    public void showSelectionDialog(final String dialogTitle, final ArrayList<String> items, final ICallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dialogHelper.showSelectionDialog(dialogTitle, items, callback);
            }
        });
    }

    @Override
    public void showToast(final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dialogHelper.showToast(text);
            }
        });
    }

    @Override
    public void showWaitingScreen(final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dialogHelper.showWaitingScreen(msg);
            }
        });
    }

    /**
     * OUT_TIME is the delay in milliseconds before the waiting screen is cancelled.
     */
    @Override
    public void showWaitingScreenWithTimeOut(final String stringValue, final int OUT_TIME) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dialogHelper.showWaitingScreenWithTimeOut(stringValue, OUT_TIME);
            }
        });
    }

    @Override
    public void updateProgressBar(final int step) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dialogHelper.updateProgressBar(step);
            }
        });

    }
}
