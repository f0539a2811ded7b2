package com.telmeno.helpers;

import android.content.Context;

import com.telmeno.storage.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Static log facade over android.util.Log. restricted is debug output; alwaysWarn and alwaysError
 * always log. writeToLog and logDebugLine also append a timestamped line to the debug file,
 * debug.log in the app's external ".nao" folder, which is known once logDebugLine has been given a
 * context; before that writeToLog only goes to logcat.
 */
public class Log {
    private static String debugFile = null;

    public static void restricted(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void alwaysWarn(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void alwaysError(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void writeToLog(String tag, String msg) {
        android.util.Log.i(tag, msg);
        appendLine(tag + " " + msg);
    }

    public static void logDebugLine(Context context, String line) {
        File dir = context.getExternalFilesDir(".nao");
        if (dir != null) {
            debugFile = new File(dir, "debug.log").getAbsolutePath();
        }
        android.util.Log.d("NaoDebug", line);
        appendLine(line);
    }

    private static synchronized void appendLine(String line) {
        if (debugFile == null) {
            return;
        }
        try {
            FileUtils.appendLine(TimeUtils.DATE_TIME_FORMAT.format(new Date()) + " " + line, debugFile);
        } catch (IOException e) {
            android.util.Log.w("Log", "Cannot write to " + debugFile + ": " + e.getMessage());
        }
    }
}
