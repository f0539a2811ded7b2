package com.telmeno.beacon.install;

import static com.telmeno.AppSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.MissionState;
import com.telmeno.naosdk.fota.service.NAOBeaconConfService;
import com.telmeno.naosdk.gatt.DfuService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.dfu.DfuBaseService;

import stub.beacon.StandInBeacon;
import stub.cloud.CloudStub;

/** Beacon Conf.: a mission downloaded from the cloud, run over BLE against stand-in beacons, reported back. */
@RunWith(RobolectricTestRunner.class)
public class BeaconConfModeTest {
    static final UUID TX_POWER = UUID.fromString("42533131-322D-4D2D-412D-505354001101");

    /** The phone's radio on (before the app starts, as a user has it), the configuration service bound in-process, and stand-in beacons that the scan hears and GATT reaches. */
    static List<StandInBeacon> beacons(String... macs) {
        Application app = RuntimeEnvironment.getApplication();
        NAOBeaconConfService service = Robolectric.setupService(NAOBeaconConfService.class);
        BluetoothAdapter adapter = ((BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true); // (each context has its own adapter under Robolectric: the service's is the one used)
        Intent bind = new Intent(app, NAOBeaconConfService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        List<StandInBeacon> out = new ArrayList<>();
        for (String mac : macs) {
            StandInBeacon b = new StandInBeacon(app, mac);
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(b.getScanResult(-50));
            shadowOf(b.getDevice()).setGattConnectionInterceptor(gatt -> {
                shadowOf(gatt).addDiscoverableService(b.getService());
                shadowOf(gatt).notifyConnection(mac);
            });
            out.add(b);
        }
        return out;
    }

    /** Picks a mode in the main screen's mode spinner, as a user does. */
    static void mode(MainView main, String name) {
        Spinner s = main.findViewById(R.id.main_view_mode_spinner);
        for (int i = 0; i < s.getCount(); i++)
            if (s.getItemAtPosition(i).toString().equals(name)) s.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the fake clock (the GATT writes are 50 ms apart) until done holds. */
    static void run(String what, BooleanSupplier done) throws InterruptedException {
        await(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** In Beacon Conf. mode, chooses the mission of the list's row and starts it from the list mode's tabs, as a user does. */
    static BeaconConfManager startMission(MainView main, int row) throws InterruptedException {
        mode(main, "Beacon Conf.");
        BeaconConfManager conf = main.getMainController().getBluespotController().getConfigurator();
        run("missions", () -> main.getFragmentManager().findFragmentByTag("missions_dialog") != null);
        assertEquals(3, conf.getMissions().size());
        DialogFragment list = (DialogFragment) main.getFragmentManager().findFragmentByTag("missions_dialog");
        ListView rows = list.getDialog().findViewById(R.id.missions_list);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, rows.getItemIdAtPosition(row));
        list.getDialog().findViewById(R.id.choose_button).performClick();
        assertEquals(4, conf.getBeaconStates().size());
        main.findViewById(R.id.main_view_map_list_mode).performClick(); // list mode: the mission's tabs
        shadowOf(Looper.getMainLooper()).idle();
        // The radio reads off again by now (the mode switch stopped the BLE sensor, which turns it off): the user switches it on before START.
        shadowOf(((BluetoothManager) conf.service.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        main.findViewById(R.id.button_start_mission).performClick();
        return conf;
    }

    @Test
    public void downloadsAMissionRunsItOverBleAndReportsIt() throws Exception {
        CloudStub cloud = start();
        try {
            List<StandInBeacon> bs = beacons("C0:5A:11:00:00:01", "C0:5A:11:00:00:02", "C0:5A:11:00:00:03", "C0:5A:11:00:00:04");
            MainView main = mainView(cloud, "Demo campus");
            BeaconConfManager conf = startMission(main, 0);
            run("mission", () -> conf.getMissionState() == MissionState.COMPLETED);
            assertEquals(conf.getBeaconStates().toString(), 4, conf.getProcessedCount());
            for (StandInBeacon b : bs) assertArrayEquals(new byte[]{0}, b.getWrites().get(TX_POWER));
            assertTrue(texts(main.getWindow().getDecorView()).contains("BS0001"));
            assertTrue(main.getMainController().getBluespotController().getBeaconList().findPackByName("BS0001").isManual()); // seen by the mission's scan
            String token = ConnectionConfigHolder.getInstance().getToken();
            run("report", () -> {
                try {
                    return get(root(cloud) + "sites/10/missions.json?remember_token=" + token).contains("\"COMPLETED\"");
                } catch (Exception e) {
                    return false;
                }
            });
        } finally {
            cloud.stop();
        }
    }

    /** From the app: a mission with a firmware downloads its zip from the cloud and has DfuController start the Nordic DfuService on it, beacon by beacon. */
    @Test
    public void aFirmwareMissionFlashesTheDownloadedZipThroughTheDfuService() throws Exception {
        CloudStub cloud = start();
        try {
            List<StandInBeacon> bs = beacons("C0:5A:11:00:00:01", "C0:5A:11:00:00:02", "C0:5A:11:00:00:03", "C0:5A:11:00:00:04");
            MainView main = mainView(cloud, "Demo campus");
            BeaconConfManager conf = startMission(main, 2);
            Application app = RuntimeEnvironment.getApplication();
            byte[] zip = Files.readAllBytes(Paths.get("stubs/data/firmwares/21.zip"));
            List<String> flashed = new ArrayList<>();
            for (int n = 0; n < bs.size(); n++) {
                Intent[] dfu = new Intent[1];
                run("DFU", () -> {
                    Intent i = shadowOf(app).getNextStartedService();
                    if (i != null && DfuService.class.getName().equals(i.getComponent().getClassName())) dfu[0] = i;
                    return dfu[0] != null;
                });
                assertArrayEquals(zip, Files.readAllBytes(Paths.get(dfu[0].getStringExtra(DfuBaseService.EXTRA_FILE_PATH))));
                String mac = dfu[0].getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
                flashed.add(mac);
                // the stand-in beacon has no DFU service: the Nordic service's completion is sent as it sends it
                LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                        .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, mac).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED));
            }
            run("mission", () -> conf.getMissionState() == MissionState.COMPLETED);
            assertEquals(4, new java.util.HashSet<>(flashed).size());
            assertEquals(conf.getBeaconStates().toString(), 4, conf.getProcessedCount());
        } finally {
            cloud.stop();
        }
    }
}
