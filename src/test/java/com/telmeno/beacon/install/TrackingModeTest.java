/*
 * Drives the Tracking mode against a cloud stub. A trackable is found by name or by tracking id,
 * server-side logging is turned on and off through dialogs, and live positions from the broker are
 * watched, including after the broker is restarted on the same ports. The data list tab's card
 * buttons are also tested. Logging state is read back from the stub's trackables JSON by simple
 * text matching. Each BooleanCheck is wrapped by until, so a failed fetch counts as not yet true.
 */
package com.telmeno.beacon.install;

import static com.telmeno.AppSupport.*;
import static com.telmeno.beacon.install.BeaconConfModeTest.*;
import static com.telmeno.beacon.install.InfraModesTest.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.GeoPoint;
import com.telmeno.beacon.WifiScanRecord;
import com.telmeno.naologger.views.MainView;
import com.telmeno.naologger.views.NaoSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stub.cloud.CloudStub;

/** Tracking and the trackables' live positions over MQTT. */
@RunWith(RobolectricTestRunner.class)
public class TrackingModeTest {

    /** Whether the stand-in has server-side logging on for the trackable named name. */
    static boolean logging(CloudStub cloud, String name) throws Exception {
        // Every call fetches the list again, so each check sees the stub's current state.
        String all = get(root(cloud) + "nao_trackables.json?site_id=10&remember_token=" + ConnectionConfigHolder.getInstance().getToken());
        // If the name is absent, indexOf gives -1 and substring throws. until catches that and
        // treats it as false.
        String one = all.substring(all.indexOf(name));
        // The flag is matched only in the text from the name to the next closing brace, with
        // spaces removed. For example, "debug_enabled": true becomes "debug_enabled":true.
        return one.substring(0, one.indexOf('}')).replace(" ", "").contains("\"debug_enabled\":true");
    }

    /**
     * Returns a check rather than a value, so logging is fetched again each time the check runs.
     */
    static BooleanCheck loggingIs(CloudStub cloud, String name, boolean on) {
        return () -> logging(cloud, name) == on;
    }

    /**
     * Unlike a plain boolean lambda, get may throw checked exceptions such as I/O failures from
     * the fetch.
     */
    interface BooleanCheck {
        boolean get() throws Exception;
    }

    /**
     * Any exception from the check becomes false, so a transient failure does not end the wait.
     * Only InterruptedException escapes.
     */
    static void until(String what, BooleanCheck check) throws InterruptedException {
        run(what, () -> {
            try {
                return check.get();
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void findsATrackableLogsItServerSideAttachesAndClearsIt() throws Exception {
        CloudStub cloud = start();
        try {
            MainView main = mainView(cloud, "Demo campus");
            mode(main, "Tracking");
            assertEquals(java.util.List.of("Tracking"), texts(main.findViewById(R.id.main_view_mode_spinner))); // the mode's label
            TrackableController t = main.getMainController().getTrackableManager();
            TextView box = main.findViewById(R.id.main_view_trackableSearchBox);
            assertTrue(box.isShown());
            box.setText("Forklift 1");
            box.onEditorAction(EditorInfo.IME_ACTION_DONE);
            // Finishing the search with Done makes the matching trackable current at once.
            assertEquals("Forklift 1", t.getCurrentTrackable().getSsid());
            answer("not currently recorded", DialogInterface.BUTTON_POSITIVE);
            until("start logging", loggingIs(cloud, "Forklift 1", true));
            WifiScanRecord forklift = t.getCurrentTrackable();
            GeoPoint loaded = forklift.getPosition();
            // The position is compared by reference, so any new GeoPoint object counts as live
            // data, even if its coordinates are unchanged.
            run("live from the broker, attach and hide shown", () -> forklift.getPosition() != loaded
                    && main.findViewById(R.id.trackable_attach_button).getVisibility() == View.VISIBLE
                    && main.findViewById(R.id.trackable_hide_button).getVisibility() == View.VISIBLE);
            click(main, R.id.trackable_attach_button);
            // Attaching adds the current trackable's kind to the logging ids, and clearing at 440
            // empties them.
            assertTrue(t.getLoggingIds().contains(t.getCurrentTrackable().getKind()));
            click(main, R.id.trackable_clear_attached_button);
            assertTrue(t.getLoggingIds().isEmpty());
            click(main, R.id.trackable_hide_button);
            // Hiding stops the server-side logging and drops the current trackable, which is
            // checked at 444.
            until("stop logging", loggingIs(cloud, "Forklift 1", false));
            assertNull(t.getCurrentTrackable());
            // After the switch, the same box resolves TAG-0001 to the same trackable.
            main.findViewById(R.id.main_view_label_switch).performClick(); // from names to tracking ids
            box.setText("TAG-0001");
            box.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals("Forklift 1", t.getCurrentTrackable().getSsid());
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void drawsLivePositionsFromTheBrokerAndReconnectsWhenItComesBack() throws Exception {
        // Both ports are kept so that the restarted stub binds the addresses the app already uses.
        int http = freePort(), mqtt = freePort();
        CloudStub cloud = CloudStub.start(http, mqtt, new File("stubs/data"));
        try {
            MainView main = mainView(cloud, "Demo campus");
            mode(main, "Tracking");
            TrackableController t = main.getMainController().getTrackableManager();
            main.findViewById(R.id.main_view_trackableSearchBox).performLongClick();
            answer("start debugging", DialogInterface.BUTTON_POSITIVE);
            WifiScanRecord forklift = t.getRepository().findBeaconByLabel("Forklift 1");
            GeoPoint loaded = forklift.getPosition();
            run("positions from the broker", () -> forklift.getPosition() != loaded);
            // Reassigning cloud ensures the finally block stops the second instance, not the dead
            // one.
            cloud.stop(); // the broker and the cloud go away, then come back
            cloud = CloudStub.start(http, mqtt, new File("stubs/data"));
            // The baseline is taken after the restart, so only a position received after
            // reconnection passes.
            GeoPoint before = forklift.getPosition();
            run("positions after reconnection", () -> forklift.getPosition() != before);
            assertTrue(NaoSettings.getInstance().showTrackables && t.isSelected(forklift)); // what TrackableLayer.draw needs
        } finally {
            cloud.stop();
        }
    }

    /** The data list's row (a card) for the trackable named name. */
    static View row(MainView main, String name) {
        // Only cards currently laid out as children are searched. A trackable scrolled out of view
        // is reported as not listed.
        RecyclerView list = main.findViewById(R.id.trackables_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.trackable_name)).getText())) return list.getChildAt(i);
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void theDataListTabAttachesDetachesCommentsAndLocatesAWatchedTrackable() throws Exception {
        CloudStub cloud = start();
        try {
            MainView main = mainView(cloud, "Demo campus");
            mode(main, "Tracking");
            TrackableController t = main.getMainController().getTrackableManager();
            main.findViewById(R.id.main_view_trackableSearchBox).performLongClick();
            answer("start debugging", DialogInterface.BUTTON_POSITIVE); // watches every trackable
            assertTrue(com.telmeno.AppSupport.click(main.findViewById(R.id.tab_layout), "Data list")); // the tab, as a user taps it
            shadowOf(Looper.getMainLooper()).idle();
            WifiScanRecord forklift = t.getRepository().findBeaconByLabel("Forklift 1");
            // Each card button is reached through a fresh row lookup instead of a held reference.
            row(main, "Forklift 1").findViewById(R.id.trackable_expand_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            row(main, "Forklift 1").findViewById(R.id.trackable_attach_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(t.getLoggingIds().contains(forklift.getKind()));
            TextView attach = row(main, "Forklift 1").findViewById(R.id.trackable_attach_button);
            // After attaching, the same button reads Detach, and pressing it again removes the
            // kind.
            assertEquals("Detach", attach.getText().toString());
            attach.performClick();
            assertFalse(t.getLoggingIds().contains(forklift.getKind()));
            ((TextView) row(main, "Forklift 1").findViewById(R.id.trackable_comment_edittxt)).setText("battery low");
            row(main, "Forklift 1").findViewById(R.id.trackable_add_comment_button).performClick();
            assertEquals("battery low", t.getCommentsByName().get("Forklift 1")); // what the log XML takes
            row(main, "Forklift 1").findViewById(R.id.trackable_loc_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(t.isCurrent(forklift)); // the map layer centres and marks the current trackable
            assertEquals(0, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem()); // back on the map
        } finally {
            cloud.stop();
        }
    }
}
