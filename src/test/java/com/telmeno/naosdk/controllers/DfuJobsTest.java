/*
 * Checks DfuController's handoff to the Nordic DFU library: startDfu must start DfuService with
 * the beacon's address and firmware path. Progress, completion and error broadcasts, sent the way
 * the library sends them, must come back as calls on the BeaconConfClient set in setUp, recorded
 * in order in calls. The second test runs the real DfuService on an absent zip. The controller
 * should start it once more without telling the client, then report later errors without a further
 * restart.
 */
package com.telmeno.naosdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmeno.naosdk.fota.service.BeaconConfClient;
import com.telmeno.naosdk.fota.service.NAOBeaconConfService;
import com.telmeno.naosdk.gatt.DfuService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

/** A beacon's firmware flashed through DfuController and the Nordic DfuService, the outcome told to the client. */
@RunWith(RobolectricTestRunner.class)
public class DfuJobsTest {

    static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Robolectric's application; its shadow records the services started, which nextDfu and
     * peekNextStartedService read.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Entries such as "AA:BB:CC:DD:EE:01 40%" in arrival order, compared through List.toString.
     */
    final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        // the FOTA service joins the controller to the app context and the Nordic listener when it is created
        Robolectric.buildService(NAOBeaconConfService.class).create();
        // The controller is a singleton, so each test sets a new client to send its calls to this
        // instance's list.
        DfuController.getInstance().setBeaconClient(new BeaconConfClient() {
            @Override public void onDfuProgress(String mac, int percent) { calls.add(mac + " " + percent + "%"); }
            @Override public void onDfuComplete(String mac) { calls.add(mac + " complete"); }
            @Override public void onDfuError(String mac) { calls.add(mac + " error"); }
        });
    }

    /** A broadcast as DfuBaseService sends it. */
    void broadcast(String action, int data, int errorType) {
        // A single-part transfer (part 1 of 1) for MAC; progress broadcasts pass 0 as the error
        // type.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC)
                .putExtra(DfuBaseService.EXTRA_DATA, data).putExtra(DfuBaseService.EXTRA_ERROR_TYPE, errorType)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1).putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1));
        // LocalBroadcastManager delivers through a handler on the main looper, so idling runs the
        // receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent nextDfu() {
        // Each call takes the oldest started intent; with none started, i is null and the test
        // fails here.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void firmwareGoesToTheNordicServiceAndProgressAndCompletionReachTheClient() {
        DfuController.getInstance().startDfu(MAC, "B-1", "/data/fw.zip");
        Intent started = nextDfu();
        assertEquals(MAC, started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("/data/fw.zip", started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

        broadcast(DfuBaseService.BROADCAST_PROGRESS, 40, 0);
        // PROGRESS_COMPLETED arrives as a progress value but must reach the client as
        // onDfuComplete, not as a percentage.
        broadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED, 0);
        assertEquals("[" + MAC + " 40%, " + MAC + " complete]", calls.toString());
    }

    @Test
    public void realServiceErrorRetriesAfterTwoSecondsMissingCharacteristicsAndAbortFail() throws Exception {
        // the Nordic service itself, run on a zip that is not there, reports the error; the controller starts again
        DfuController.getInstance().startDfu(MAC, "B-1", app.getFilesDir() + "/missing.zip");
        // DfuBaseService is an IntentService, so startCommand hands the transfer to a worker
        // thread and the failure comes later.
        var service = Robolectric.buildService(DfuService.class, nextDfu()).create().startCommand(0, 1);
        // Up to 600 rounds of 100 ms shadowed time plus 20 ms real sleep, so the two-second retry
        // delay can pass on the shadowed clock while the worker runs.
        for (int i = 0; i < 600 && shadowOf(app).peekNextStartedService() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        service.destroy();
        // The retry carries an empty device name, and the client heard nothing because the first
        // error was retried.
        assertEquals("", nextDfu().getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        assertEquals("[]", calls.toString());

        broadcast(DfuBaseService.BROADCAST_ERROR, 4102, DfuBaseService.ERROR_TYPE_OTHER); // DFU CHARACTERISTICS NOT FOUND
        // Each of the two broadcasts becomes an onDfuError.
        broadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_ABORTED, 0);
        // Three seconds is longer than the two-second retry delay, so no restart may follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals("[" + MAC + " error, " + MAC + " error]", calls.toString());
    }
}
