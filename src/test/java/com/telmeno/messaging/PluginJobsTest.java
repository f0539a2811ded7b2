/*
 * Tests the plug-ins reached through the SDK's NaoContext against local servers. They cover the
 * MQTT client publishing to and subscribing on a CloudStub's MQTT port, and the file-transfer
 * client's conditional downloads and zipped folder uploads. They also cover the controller's
 * synchronize callbacks and the UI helper's dialogs and notification. sdk() points the app at a
 * cloud root and marks the device before fetching the shared NaoContext, so each test calls it
 * first. Each test gathers its results as strings in heard and compares them at the end.
 */
package com.telmeno.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.telmeno.AppSupport;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naosdk.api.ICallback;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.managers.NaoContext;
import com.telmeno.naosdk.managers.NaoServiceManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.cloud.CloudStub;

/** The plug-ins the SDK's core creates: MQTT, file transfer, the sync listener adapter, the UI helper. */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {

    static final String KEY = "5f2a9c1e7b3d4a6f8e0c2b1a9d7f3e5c"; // service_key of the stand-in's application
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, because MQTT and sync callbacks can arrive off the test thread.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();

    NaoContext sdk(CloudStub cloud) throws Exception {
        AppSupport.pointAt(AppSupport.root(cloud));
        AppSupport.device(true);
        return NaoServiceManager.getService().getNaoContext();
    }

    @Test
    public void mqttPublishesAndSubscribesOnTheRealBroker() throws Exception {
        // Takes two free ports, one for the cloud's HTTP server and one for its MQTT broker.
        int mqttPort = AppSupport.freePort();
        CloudStub cloud = CloudStub.start(AppSupport.freePort(), mqttPort, new File("stubs/data"));
        try {
            NaoContext ctx = sdk(cloud);
            String url = "tcp://127.0.0.1:" + mqttPort;
            MqttClient peer = new MqttClient(url, "peer", new MemoryPersistence());
            peer.connect();
            // The peer records "topic:payload length", which is later compared with the length of
            // the packed bytes.
            peer.subscribe("tracking/" + KEY, (t, m) -> heard.add(t + ":" + m.getPayload().length));

            // The broker callback reports events by name, such as connectionComplete and
            // deliveryComplete.
            ctx.mqttBroker.setCallback(heard::add);
            ctx.mqttBroker.connect(url, "", "");
            AppSupport.await("connected", () -> heard.contains("connectionComplete"));
            assertTrue(ctx.mqttBroker.isConnected(url));
            // The payload is a MessagePack-encoded map.
            byte[] packed = new org.msgpack.MessagePack().write(Map.of("lat", 48.85));
            ctx.mqttBroker.send(KEY, "tracking/" + KEY, packed);
            AppSupport.await("delivered", () -> heard.contains("tracking/" + KEY + ":" + packed.length) && heard.contains("deliveryComplete"));

            // subscribing keeps the session (incoming messages are not handed on: messageArrived does nothing)
            ctx.mqttBroker.subsrcibe(KEY, "commands/" + KEY);
            // A short wait, then the connection must still be up after the subscription.
            Thread.sleep(300);
            assertTrue(ctx.mqttBroker.isConnected(url));
            ctx.mqttBroker.disconnect(url);
            AppSupport.await("disconnected", () -> !ctx.mqttBroker.isConnected(url));
            peer.disconnect();
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void fileTransferGetsIfModifiedAndUploadsFolders() throws Exception {
        CloudStub cloud = AppSupport.cloud();
        NaoContext ctx = sdk(cloud);
        String src = AppSupport.root(cloud) + "dist/" + KEY + "/app.json";
        File dest = new File(app.getFilesDir(), "app.json");
        HttpURLConnection c = (HttpURLConnection) new URL(src).openConnection();
        // The server's current ETag for the file; sending it back must give 304.
        String etag = c.getHeaderField("ETag");
        c.disconnect();

        assertEquals(200, ctx.fileTransferBroker.getFile(src, dest.getPath()));
        assertTrue(AppSupport.read(dest).contains("\"sites\""));
        assertEquals(304, ctx.fileTransferBroker.getFileIfModified(src, dest.getPath(), etag));
        // A different ETag makes the server send the file again with 200.
        assertEquals(200, ctx.fileTransferBroker.getFileIfModified(src, dest.getPath(), "\"old\""));
        // A key the server does not know gives 404.
        assertEquals(404, ctx.fileTransferBroker.getFile(AppSupport.root(cloud) + "dist/nokey/app.json", dest.getPath()));

        // a folder goes up zipped and the zip is deleted after the server took it; a missing path is not sent
        File dir = new File(app.getFilesDir(), "analytics");
        dir.mkdirs();
        Files.writeString(new File(dir, "1.csv").toPath(), "1;2.35;48.85;0;5\n");
        HashMap<String, String> props = new HashMap<>(Map.of("key", KEY, "identifier", "phone"));
        assertTrue(ctx.fileTransferBroker.sendFile(dir.getPath(), AppSupport.root(cloud) + "dist/" + KEY + "/analytics", props));
        // The temporary zip next to the folder is gone after a successful upload.
        assertFalse(new File(dir.getPath() + ".zip").exists());
        assertFalse(ctx.fileTransferBroker.sendFile(new File(dir, "none.csv").getPath(), AppSupport.root(cloud) + "dist/" + KEY + "/analytics", props));
        // An upload to an unknown key returns false, and the source file is kept.
        assertFalse(ctx.fileTransferBroker.sendFile(new File(dir, "1.csv").getPath(), AppSupport.root(cloud) + "dist/nokey/analytics", props));
        assertTrue(new File(dir, "1.csv").exists());
    }

    @Test
    public void synchronizationOutcomeReachesTheAppOnTheMainThread() throws Exception {
        sdk(AppSupport.cloud());
        NaoServiceController c = Robolectric.buildService(NaoServiceController.class).create().get();
        c.init(app);
        c.configureRootUrl("-eu"); // as the site's bucket region selects it
        NAOSyncListener l = new NAOSyncListener() {
            // The success callback records whether it ran on the main looper.
            @Override public void onSynchronizationSuccess() { heard.add("success " + (Looper.myLooper() == Looper.getMainLooper())); }
            // A failure message that mentions 404 is reduced to " 404", so the expected text stays
            // fixed.
            @Override public void onSynchronizationFailure(NAOERRORCODE e, String m) { heard.add("failure " + e + (m.contains("404") ? " 404" : m)); }
        };
        c.synchronize(KEY, l);
        c.synchronize("nokey", l);
        // Idles the main looper for up to 600 rounds of 50 ms (30 s) until both callbacks have
        // arrived.
        for (int i = 0; i < 600 && heard.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The success for the known key is expected first, then GENERIC_ERROR for the unknown key.
        assertEquals("[success true, failure GENERIC_ERROR 404]", heard.toString());
    }

    @Test
    public void uiHelperShowsDialogsAndNotificationsForTheSdk() throws Exception {
        sdk(AppSupport.cloud());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NaoContext ctx = NaoServiceManager.getService().getNaoContext();
        // The UI helper shows its dialogs on this activity.
        ctx.setActivity(activity);
        ICallback cb = new ICallback() {
            @Override public void onSuccess(String r) { heard.add("ok " + r); }
            @Override public void onFailure(String r) { heard.add("cancel"); }
        };
        ctx.uiHelper.showAlertDialog("Update", "Flash the beacon?", cb);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Flash the beacon?", shadowOf(d).getMessage().toString());
        // The negative button is expected to reach onFailure, which records "cancel".
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        ctx.uiHelper.showSelectionDialog("Site", new ArrayList<>(List.of("Quay", "Dock")), cb);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking item 1 is expected to hand "Dock" to onSuccess.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);

        ctx.uiHelper.showNotification("Site", "Entered Quay", 7);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id 7 passed to showNotification.
        assertEquals("Entered Quay", shadowOf(shadowOf(nm).getNotification(7)).getContentText().toString());
        assertEquals("[cancel, ok Dock]", heard.toString());
    }
}
