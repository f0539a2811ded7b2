/*
 * Robolectric tests go through the sign-in screen (AuthenticationView): sign-in with a mailed MFA
 * code, refusals from the cloud and from form checks, offline sign-in from a cached login, the
 * server and distribution URL menus, the permission requests, and a hidden tap sequence. Sign-ins
 * are made with AppSupport.signIn against a CloudStub, and the checks read the site registry,
 * ApiUrls, PrefsStore and the activities started. reply() answers the system permission screens
 * one at a time, in the order the screen asks for them.
 */
package com.telmeno.naologger.views;

import static com.telmeno.AppSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.install.ConnectionConfigHolder;
import com.telmeno.beacon.install.SiteRegistry;
import com.telmeno.storage.ApiUrls;
import com.telmeno.storage.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import stub.cloud.CloudStub;

/** The sign-in screen's jobs: sign-in (MFA, refusals), offline sign-in, server URLs, permissions, hidden switch. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Appends each site's endpoint followed by ';', so a registry holding only one site yields
     * "Demo campus;" and an empty registry yields "".
     */
    private static String siteNames() {
        StringBuilder s = new StringBuilder();
        SiteRegistry.getInstance().getSites().forEach(p -> s.append(p.getEndpoint()).append(';'));
        return s.toString();
    }

    @Test
    public void signsInWithTheMailedMfaCodeAndGetsTheSiteList() throws Exception {
        CloudStub cloud = start("users.json", "\"mfa\": false", "\"mfa\": true");
        try {
            AuthenticationView a = launch(cloud);
            signIn(a, EMAIL, PASSWORD);
            dialog(a.getString(R.string.mfa_code_alert_title));
            // The mailed code is read from the CloudStub's outbox; its private store and work
            // fields are reached by reflection to find the outbox folder.
            Field store = CloudStub.class.getDeclaredField("store"), work;
            store.setAccessible(true);
            (work = store.get(cloud).getClass().getDeclaredField("work")).setAccessible(true);
            String mail = read(new File((File) work.get(store.get(cloud)), "outbox/" + EMAIL + ".txt"));
            EditText code = (EditText) ((android.view.ViewGroup) shadowOf(dialog(a.getString(R.string.mfa_code_alert_title))).getView()).getChildAt(0);
            // Removes every non-digit character, so a mail such as "Code: 123456" leaves just
            // "123456" to type into the dialog's only child, an EditText.
            code.setText(mail.replaceAll("\\D", ""));
            answer(a.getString(R.string.mfa_code_alert_title), DialogInterface.BUTTON_NEUTRAL);
            started(a, SiteSelectionView.class);
            assertEquals("Demo campus;", siteNames());
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void refusesAWrongPasswordWithTheCloudsMessageAndABadFormAtOnce() throws Exception {
        AuthenticationView a = launch(cloud());
        signIn(a, EMAIL, "Wrong-2024");
        dialog("Invalid email or password");
        // The password "abc" and the email without an @ are rejected by the form before any
        // request, so the field errors are set directly and no activity is started.
        signIn(a, EMAIL, "abc");
        assertEquals(a.getString(R.string.error_invalid_password), ((TextView) a.findViewById(R.id.password)).getError());
        signIn(a, "installer.example.com", PASSWORD);
        assertEquals(a.getString(R.string.error_invalid_email), ((TextView) a.findViewById(R.id.email)).getError());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void worksOfflineWithTheLoginCachedByAnEarlierSignIn() throws Exception {
        AuthenticationView a = launch(cloud());
        signIn(a, EMAIL, PASSWORD);
        started(a, SiteSelectionView.class);
        // Pointing at a free port with nothing listening makes the cloud unreachable, and clearing
        // the registry means the sites shown afterwards can only come from the cache of the first
        // sign-in.
        pointAt("http://127.0.0.1:" + freePort() + "/");
        SiteRegistry.getInstance().setSites(new java.util.ArrayList<>());
        signIn(a, EMAIL, PASSWORD);
        answer("Work offline?", DialogInterface.BUTTON_POSITIVE);
        started(a, SiteSelectionView.class);
        assertTrue(ConnectionConfigHolder.getInstance().getConfig().isOfflineMode());
        assertEquals("Demo campus;", siteNames());
    }

    @Test
    public void serverAndDistributionUrlMenusRepointTheNextSignIn() throws Exception {
        device(true);
        // Sign-in starts pointed at an unused port; only the Server URL menu points it at the
        // CloudStub, so a successful sign-in at the end proves the menu took effect.
        pointAt("http://127.0.0.1:" + freePort() + "/");
        AuthenticationView a = launch();
        String root = root(cloud());
        shadowOf(a).clickMenuItem(R.id.server_url);
        ((EditText) shadowOf(dialog("Server URL(s)")).getView()).setText(root);
        answer("Server URL(s)", DialogInterface.BUTTON_POSITIVE);
        // The new root has to be both active in ApiUrls and saved in PrefsStore.
        assertEquals(root, ApiUrls.getRootUrl());
        assertEquals(root, PrefsStore.getInstance().getCloudUrl());
        shadowOf(a).clickMenuItem(R.id.distribution_url);
        android.view.View urls = shadowOf(dialog("Distribution URL(s)")).getView();
        ((EditText) urls.findViewById(R.id.editTextEU)).setText(root + "dist-eu/");
        ((EditText) urls.findViewById(R.id.editTextUS)).setText(root + "dist-us/");
        answer("Distribution URL(s)", DialogInterface.BUTTON_POSITIVE);
        assertEquals(root + "dist-eu/", ApiUrls.getDistEuRootUrl(a));
        assertEquals(root + "dist-us/", ApiUrls.getDistUsRootUrl(a));
        signIn(a, EMAIL, PASSWORD);
        started(a, SiteSelectionView.class);
    }

    @Test
    public void aServerUrlWithoutTheSlashBeforeTheCommaFailsTheCodeCheckInsteadOfHanging() throws Exception {
        AuthenticationView a = launch(cloud());
        shadowOf(a).clickMenuItem(R.id.server_url);
        ((EditText) shadowOf(dialog("Server URL(s)")).getView()).setText("http://127.0.0.1:" + cloud().port() + ",tcp://127.0.0.1:1883");
        answer("Server URL(s)", DialogInterface.BUTTON_POSITIVE);
        signIn(a, EMAIL, PASSWORD);
        // the code check's URL ("...:port" + "users/...") can't be parsed: no response, so a code is asked as when no server answers
        answer(a.getString(R.string.mfa_code_alert_title), DialogInterface.BUTTON_NEUTRAL);
        started(a, SiteSelectionView.class); // the sign-in's own URL has its slash
    }

    /** Answers the system's permission screen that a started last, as a user does, and returns the names it asked. */
    private static List<String> reply(AuthenticationView a, boolean grant) throws InterruptedException {
        // started(a, null) returns the activity the screen started most recently; it must be the
        // system permission request.
        Intent request = started(a, null);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // The results array starts as zeros, which is PERMISSION_GRANTED; the grant path keeps it
        // as it is and also grants the names in the app shadow, while the refuse path fills it
        // with PERMISSION_DENIED.
        int[] results = new int[names.length];
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return Arrays.asList(names);
    }

    @Test
    public void asksThePermissionsInTurnAndARefusedOneStopsSignIn() throws Exception {
        device(false);
        pointAt(root(cloud()));
        AuthenticationView a = launch();
        // Location is asked for first, then camera alone; the Logger ID label is filled in only
        // after that second answer.
        assertTrue(reply(a, true).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(List.of(Manifest.permission.CAMERA), reply(a, true));
        assertTrue(((TextView) a.findViewById(R.id.logger_id)).getText().toString().startsWith("Logger ID: "));
        // A refusal of the Bluetooth group is remembered, and the next sign-in then shows the
        // permission alert instead of signing in.
        assertTrue(reply(a, false).contains(Manifest.permission.BLUETOOTH_SCAN));
        signIn(a, EMAIL, PASSWORD);
        answer("You need to allow permissions", DialogInterface.BUTTON_POSITIVE);
        // Confirming the alert opens the app's system settings page, and nothing else is started
        // after it.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(a, null).getAction());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void eightTapsOnTheVersionLabelsEnableBeaconEmulation() throws Exception {
        AuthenticationView a = launch(cloud());
        // The two labels are tapped alternately four times, eight taps in all, before the prompt
        // appears.
        for (int i = 0; i < 4; i++) {
            a.findViewById(R.id.software_version).performClick();
            a.findViewById(R.id.revision_logger).performClick();
        }
        answer("enable beacon emulation", DialogInterface.BUTTON_POSITIVE);
        assertTrue(PrefsStore.getInstance().getBoolean("[logger]developer_mode"));
    }
}
