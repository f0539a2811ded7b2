package com.telmeno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.google.firebase.FirebaseApp;
import com.telmeno.naologger.service.MyNaoService;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naologger.views.AuthenticationView;
import com.telmeno.storage.ApiUrls;
import com.telmeno.storage.PrefsStore;
import com.telmeno.storage.StorageDirs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.cloud.CloudStub;

/**
 * Test support: the cloud stand-in of stubs/ (REST, distribution root, MQTT broker) on free ports, the app's settings
 * pointed at it the way the app does (cnf.txt CLOUD_ROOT_URL through ApiUrls, the [logger]dist_root_* preferences),
 * what the Robolectric host stands in for (mounted storage, granted permissions, the service binding), and the moves
 * of a user on the screens.
 */
public final class AppSupport {
    /** Android starts what startActivityIfNeeded names; Robolectric's ActivityTaskManager stand-in drops it. */
    @Implements(Activity.class)
    public static class StartIfNeeded extends ShadowActivity {
        @Implementation
        protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
            realActivity.startActivityForResult(intent, requestCode, options);
            return true;
        }
    }

    public static final String EMAIL = "installer@example.com", PASSWORD = "Install-2024";
    private static CloudStub shared;

    /** The stand-in on stubs/data, one per test JVM. */
    public static CloudStub cloud() throws IOException {
        if (shared == null) shared = start();
        return shared;
    }

    /** The edit of start that adds a second application, "Other app", before the demo one. */
    public static final String[] OTHER_APP = {"applications.json", "[\n {", "[{\"site_id\": 10, \"name\": \"Other app\", \"service_key\": "
            + "\"0123456789abcdef0123456789abcdef\", \"debug_key\": \"fedcba9876543210fedcba9876543210\", \"alerts\": []},\n {"};

    /** A stand-in on a copy of stubs/data where each (file, text, replacement) triple is applied. */
    public static CloudStub start(String... edits) throws IOException {
        File data = new File("stubs/data");
        if (edits.length > 0) {
            Path copy = Files.createTempDirectory("cloud-data");
            try (var files = Files.walk(data.toPath())) {
                for (Path p : (Iterable<Path>) files::iterator)
                    if (!p.toFile().isDirectory()) {
                        Path to = copy.resolve(data.toPath().relativize(p));
                        Files.createDirectories(to.getParent());
                        Files.copy(p, to);
                    }
            }
            for (int i = 0; i < edits.length; i += 3) {
                Path f = copy.resolve(edits[i]);
                Files.writeString(f, Files.readString(f).replace(edits[i + 1], edits[i + 2]));
            }
            data = copy.toFile();
        }
        return CloudStub.start(freePort(), freePort(), data);
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static String root(CloudStub cloud) {
        return "http://127.0.0.1:" + cloud.port() + "/";
    }

    /** Points the REST root and both distribution roots at root, as the sign-in screen's menus store them. */
    public static void pointAt(String root) {
        Context ctx = RuntimeEnvironment.getApplication();
        StorageDirs.initialize(ctx);
        PrefsStore.getInstance().init(ctx);
        ApiUrls.setCloudRootUrl(root);
        ApiUrls.setDistEuRootUrl(ctx, root + "dist/");
        ApiUrls.setDistUsRootUrl(ctx, root + "dist/");
    }

    /** The device: storage mounted, the services created and bound in-process, and (when grant) every permission the app asks. */
    public static void device(boolean grant) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle(); // what an earlier test's background work posted runs in that test's state
        NaoServiceController last = NaoServiceController.getInstance(); // an earlier test's: its replay timers still post fixes
        if (last != null) {
            last.stopLocation();
            last.stopGeofencing();
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        // Crashlytics hands a crash on to the default handler, or ends the process when there is none (as the JVM's
        // own default would not): a stray background failure of one test must not end the test JVM
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
        FirebaseApp.initializeApp(app); // the manifest's FirebaseInitProvider, which Robolectric does not run
        if (grant) {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        // the sensors post to static handlers set by the last sensor thread to start; earlier tests' sensors still run
        List<java.lang.reflect.Field> handlers = new ArrayList<>();
        for (String s : new String[]{"OsLocationSensor", "CellInfoSensor", "WifiCellIdSensor", "SensorBase"}) {
            handlers.add(Class.forName("com.telmeno.sensor." + s).getDeclaredField("handler"));
            handlers.get(handlers.size() - 1).setAccessible(true);
            handlers.get(handlers.size() - 1).set(null, null);
        }
        Robolectric.buildService(MyNaoService.class).create();
        if (MyNaoService.getService().getNaoContext().getSensorsManager().getBleSensor() == null) handlers.remove(3);
        for (java.lang.reflect.Field f : handlers)
            for (int waited = 0; f.get(null) == null; waited += 10) { // counted: the new sensors' threads set them
                if (waited > 30000) throw new AssertionError("timed out waiting for " + f.getDeclaringClass().getSimpleName());
                Thread.sleep(10);
            }
        var service = Robolectric.buildService(NaoServiceController.class).create().get();
        // cleared last: creating the services above idles the main looper, where an earlier test's late results still land
        for (String[] f : new String[][]{{"storage.StorageDirs", "instance"}, {"naologger.service.NaoServiceController",
                "instance"}, {"naologger.service.NaoServiceController", "boundClientCount"}}) { // as in a new process
            java.lang.reflect.Field field = Class.forName("com.telmeno." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == int.class ? 0 : null);
        }
        com.telmeno.naologger.views.NaoSettings.getInstance().reset(); // a new process's settings, before load
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NaoServiceController.class),
                service.onBind(new Intent(app, NaoServiceController.class)));
    }

    /** The sign-in screen as the launcher starts it, on a device pointed at cloud. */
    public static AuthenticationView launch(CloudStub cloud) throws Exception {
        device(true);
        pointAt(root(cloud));
        return launch();
    }

    public static AuthenticationView launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(AuthenticationView.class, launcher).setup().get();
    }

    /** Types the credentials and taps Sign in. */
    public static void signIn(AuthenticationView a, String email, String password) {
        ((TextView) a.findViewById(R.id.email)).setText(email);
        ((TextView) a.findViewById(R.id.password)).setText(password);
        a.findViewById(R.id.sign_in_button).performClick();
    }

    /** Signs in on cloud, taps the site named site (the list shows addresses) and follows the download to MainView, once its map has loaded a floor plan. */
    public static com.telmeno.naologger.views.MainView mainView(CloudStub cloud, String site) throws Exception {
        AuthenticationView a = launch(cloud);
        signIn(a, EMAIL, PASSWORD);
        com.telmeno.models.NaoApplication.current = null;
        var sites = follow(a, com.telmeno.naologger.views.SiteSelectionView.class);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the list drops taps within 1 s
        for (var s : com.telmeno.beacon.install.SiteRegistry.getInstance().getSites())
            if (site.equals(s.getEndpoint()) || site.equals(s.getDisplayName())) click(sites.getWindow().getDecorView(), s.getDisplayName());
        var main = follow(sites, com.telmeno.naologger.views.MainView.class);
        await("map", () -> main.getMapView() != null && main.getMapView().getNaoMapController() != null
                && main.getMapView().getNaoMapController().isLoaded() && main.getMapView().getCurrentBaseLayer().getProjection() != null);
        return main;
    }

    /** Taps the clickable view that holds a text view showing text (the innermost one). */
    public static boolean click(View v, String text) {
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        if (v.isClickable() && texts(v).contains(text)) return v.performClick();
        return false;
    }

    /** Runs the main looper (where the app's background work reports) until done holds, at most 30 s. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int waited = 0; !done.getAsBoolean(); waited += 50) { // counted: the shadowed clocks may stand still
            if (waited > 30000) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Waits for `from` to start an activity of type next (null: any) and returns its intent. */
    public static Intent started(Activity from, Class<?> next) throws InterruptedException {
        Intent[] started = new Intent[1];
        await("start of " + next, () -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && (next == null || next.getName().equals(i.getComponent().getClassName()))) started[0] = i;
            return started[0] != null;
        });
        return started[0];
    }

    /** Waits for `from` to start an activity of type next, and brings it up from that intent. */
    public static <T extends Activity> T follow(Activity from, Class<T> next) throws InterruptedException {
        return Robolectric.buildActivity(next, started(from, next)).setup().get();
    }

    /** Waits for a shown alert dialog whose title or message contains text. */
    public static AlertDialog dialog(String text) throws InterruptedException {
        await("dialog " + text, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && (shadowOf(d).getTitle() + " " + shadowOf(d).getMessage()).contains(text);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a button of the dialog whose title or message contains text. */
    public static void answer(String text, int button) throws InterruptedException {
        dialog(text).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a user sees on the view tree. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (!v.isShown()) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
