package com.telmeno.naologger.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telmeno.AppSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

/** After a crash, the next start of the sign-in screen hands the SDK log to Crashlytics. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    final Application app = RuntimeEnvironment.getApplication();

    /** The files Crashlytics keeps that contain text. */
    boolean crashlyticsFilesContain(String text) throws Exception {
        try (var files = Files.walk(new File(app.getFilesDir(), ".crashlytics.v3").toPath())) {
            for (Path p : (Iterable<Path>) files::iterator)
                if (p.toFile().isFile() && new String(Files.readAllBytes(p), "ISO-8859-1").contains(text)) return true;
        }
        return false;
    }

    /** Starts the process (Firebase and Crashlytics come up), optionally after a crash, and opens the sign-in screen. */
    void start(boolean crashedBefore, String lastSdkLine) throws Exception {
        for (FirebaseApp a : FirebaseApp.getApps(app)) a.delete(); // left by an earlier test of this JVM
        if (crashedBefore) {
            // what Crashlytics' crash handler leaves behind when the app dies
            File marker = new File(app.getFilesDir(), ".crashlytics.v3/" + app.getPackageName() + "/crash_marker");
            marker.getParentFile().mkdirs();
            assertTrue(marker.createNewFile());
        }
        AppSupport.device(true);
        AppSupport.pointAt(AppSupport.root(AppSupport.cloud()));
        Files.write(new File(app.getExternalFilesDir(".nao"), "debug.log").toPath(), List.of(lastSdkLine),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        assertEquals(crashedBefore, FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution());
        AppSupport.launch();
        for (int i = 0; i < 100 && !crashlyticsFilesContain(lastSdkLine); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void afterACrashTheSdkLogGoesToCrashlytics() throws Exception {
        start(true, "nao-sdk-line-4711");
        assertTrue(crashlyticsFilesContain("nao-sdk-line-4711"));
    }

    @Test
    public void withoutACrashNothingIsHandedOver() throws Exception {
        start(false, "nao-sdk-line-0815");
        assertFalse(crashlyticsFilesContain("nao-sdk-line-0815"));
    }
}
