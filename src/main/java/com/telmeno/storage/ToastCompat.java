/*
 * Shows toasts, and on API 25 only swaps the toast's internal handler for a wrapper that catches
 * exceptions thrown while it handles messages. The static block looks up the private mTN and
 * mHandler fields once. If that lookup fails, the fields stay null, hookToastHandler swallows the
 * resulting exception, and the toast shows unwrapped.
 */
package com.telmeno.storage;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.lang.reflect.Field;

public class ToastCompat {
    private static Field toastHandlerField;
    private static Field toastTnField;

    static {
        // Hook up Toast for Android 7.1 (API 25)
        if (Build.VERSION.SDK_INT == 25) {
            try {
                toastTnField = Toast.class.getDeclaredField("mTN");
                toastTnField.setAccessible(true);
                toastHandlerField = toastTnField.getType().getDeclaredField("mHandler");
                toastHandlerField.setAccessible(true);
            } catch (Exception ignored) {}
        }
    }

    private static void hookToastHandler(final Toast ts) {
        try {
            Object tn = toastTnField.get(ts);
            final Handler pHandler = (Handler) toastHandlerField.get(tn);
            // The wrapper keeps the original handler, so normal messages still reach it.
            toastHandlerField.set(tn, new ToastHandler(pHandler));
        } catch (Exception ignored) {}
    }

    public static void showCompatToast(Context ctx, CharSequence toastMessage, int length) {
        Toast ts = Toast.makeText(ctx, toastMessage, length);
        if (Build.VERSION.SDK_INT == 25)
            hookToastHandler(ts);

        ts.show();
    }

    private static class ToastHandler extends Handler {
        private Handler wrapped;

        /**
         * Handler's no-argument constructor binds to the calling thread's Looper, so
         * showCompatToast needs a thread that has one.
         */
        public ToastHandler(Handler _wrapped) {
            wrapped = _wrapped;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                wrapped.handleMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
