package com.telmeno.beacon.install;

import static com.telmeno.AppSupport.*;
import static com.telmeno.beacon.install.BeaconConfModeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.naologger.views.CaptureView;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.NaoSettings;
import com.telmeno.naosdk.api.LoggerBeaconData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stub.beacon.StandInBeacon;
import stub.cloud.CloudStub;

/** Infra. Install (job 24: the unshipped-label rule) and Infra. Check (job 25) on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class InfraModesTest {
    static final long BS0010 = 177785876316170L, BS0001 = 177785876316161L;

    /** Types a label in the label box and ends it with Done. */
    static void label(MainView main, String label) {
        TextView box = main.findViewById(R.id.main_view_bluespotLabelBox);
        box.setText(label);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the SDK's BLE list reports when it hears the beacon of babid, with its telemetry. */
    static void heard(MainView main, long babid, String telemetry) {
        ArrayList<LoggerBeaconData> list = new ArrayList<>();
        list.add(new LoggerBeaconData(babid, System.currentTimeMillis(), telemetry));
        main.getLogController().onBleListUpdated(list);
    }

    static void click(MainView main, int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the beacon-type question (asked on sites that track assets) with BEACON. */
    static void beaconType() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing() && "Select beacon type".contentEquals(shadowOf(d).getTitle()))
            d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void aScannedLabelUnknownToTheCloudIsRefusedUnlessAdvancedInstallIsOn() throws Exception {
        BeaconConfModeTest.beacons(); // the configuration service that Install and Check bind
        MainView main = mainView(cloud(), "Demo campus");
        mode(main, "Infra. Install");
        for (boolean advanced : new boolean[]{false, true}) {
            NaoSettings.getInstance().advancedInstallEnabled = advanced;
            click(main, R.id.bluespot_add_button);
            click(main, R.id.bluespot_valid_button);
            beaconType();
            click(main, R.id.main_view_bluespotLabel_barcode);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Intent scan = started(main, CaptureView.class);
            shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "QR:BS:9999"));
            run("refusal", () -> ShadowToast.showedToast(advanced ? "Unknown beacon installation"
                    : "Label not shipped on Cloud.\nAllow 'Advanced beacons installation' in settings if necessary"));
        }
        assertNotNull(main.getLogController().getBeaconEmulator().getBeaconList().findPackByName("BS9999"));
    }

    @Test
    public void checksAnInstalledBeaconThroughItsDialogAndCountsTheBeaconsSeen() throws Exception {
        BeaconConfModeTest.beacons(); // the configuration service that Install and Check bind
        MainView main = mainView(cloud(), "Demo campus");
        mode(main, "Infra. Check");
        heard(main, BS0001, "");
        label(main, "BS0001");
        assertEquals("BS0001", main.getLogController().getBeaconEmulator().getCurrentBeacon().getCustomAdvId());
        click(main, R.id.bluespot_menu_button);
        List<String> seen = texts(main.getWindow().getDecorView());
        run("dialog", () -> main.getSupportFragmentManager().findFragmentByTag("501") != null);
        View dialog = ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("501")).getDialog().getWindow().getDecorView();
        List<String> shown = texts(dialog);
        assertTrue(shown.toString(), shown.containsAll(List.of("Actions", "Infos", "Telemetry", "Replace battery")));
        assertTrue(seen.toString(), seen.contains("1"));
    }
}
