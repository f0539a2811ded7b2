/*
 * Checks that a site whose full address is an HTTP URL gets a location provider. The provider
 * downloads a ship-position JSON from a local HTTP server, and the parsed latitude, longitude and
 * heading land in its location. The service controller then re-sends that position to its listener
 * when the engine reports entering the site. The second test checks three cases: a street address
 * yields no provider, unparseable JSON is rejected, and a payload without the heading leaves the
 * location at zero. Both tests build the site through the sign-in answer parser, which fills the
 * SiteRegistry singleton they read back.
 */
package com.telmeno.d.d.bluespot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telmeno.AppSupport;
import com.telmeno.beacon.PositionFix;
import com.telmeno.beacon.PositioningConfig;
import com.telmeno.beacon.install.SiteRegistry;
import com.telmeno.naologger.service.NaoServiceController;
import com.telmeno.naologger.service.ServiceEventListener;
import com.telmeno.storage.FileUtils;
import com.telmeno.storage.JsonHelper;
import com.telmeno.storage.StorageDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** A moving site's location, downloaded from the URL its address names, parsed and pushed to the location handle. */
@RunWith(RobolectricTestRunner.class)
public class ShipLocationTest {

    /**
     * The heading sits in a separate stats object beside the position, so the second test can
     * strip it with a plain string replace.
     */
    static final String SHIP = "{\"payload\":{\"shipLocation\":{\"latitude\":43.29,\"longitude\":5.36,\"locationTimestamp\":\"20260101T120000Z\"},"
            + "\"shipLocationStats\":{\"heading\":87.5}}}";
    final Application app = RuntimeEnvironment.getApplication();

    /** The sign-in answer's site list, as the app loads it. */
    static PositioningConfig site(String address) {
        // Only full_address varies between calls, so whether the site gets a provider depends on
        // that value alone.
        assertTrue(JsonHelper.parseAuthResponse("{\"id\":1,\"name\":\"u\",\"remember_token\":\"t\",\"sites\":[{\"id\":10,\"name\":\"Ship\","
                + "\"msl\":0,\"geoid_height\":0,\"longitude\":5.3,\"latitude\":43.2,\"country\":\"FR\",\"full_address\":\"" + address + "\","
                + "\"allowed_actions\":\"Demonstrate\",\"deployment_sessions\":[{\"id\":5}]}]}"));
        // Takes the first registered site, which the tests treat as the one just parsed from this
        // single-site answer.
        return SiteRegistry.getInstance().getSites().get(0);
    }

    @Test
    public void shipLocationIsDownloadedParsedAndPushedToTheLocationHandle() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
        // when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ship", ex -> {
            // The length passed is the character count; it matches the byte count only because the
            // payload is plain ASCII.
            ex.sendResponseHeaders(200, SHIP.length());
            ex.getResponseBody().write(SHIP.getBytes());
            ex.close();
        });
        server.start();
        try {
            AppSupport.device(true);
            StorageDirs.initialize(app);
            PositioningConfig site = site("http://127.0.0.1:" + server.getAddress().getPort() + "/ship");
            LocationResource res = site.getProvider();
            // A provider that has not downloaded yet reports stale, which is the state in which
            // execute fetches.
            assertTrue(res.isStale());
            // execute only downloads to getLocalPath and returns "success"; parsing is a separate
            // call made by the caller.
            assertEquals("success", res.execute());
            // as the site's download ends (MainController, SiteSelectionPresenter)
            assertTrue(JsonHelper.parseShipLocation(site.getSites().get(0), FileUtils.readFile(res.getLocalPath())));
            assertEquals(43.29, res.getLocation().getLatitude(), 1e-9);
            assertEquals(5.36, res.getLocation().getLongitude(), 1e-9);
            // The heading 87.5 comes back as the location's bearing, a float, hence the looser
            // tolerance.
            assertEquals(87.5f, res.getLocation().getBearing(), 1e-6);

            SiteRegistry.getInstance().setCurrentSite(site);
            NaoServiceController c = Robolectric.buildService(NaoServiceController.class).create().get();
            c.init(app);
            List<String> heard = new ArrayList<>();
            // The dynamic proxy records fixes as "lat,lon" and fix statuses as strings, in call
            // order; every other listener method returns null.
            c.setListener((ServiceEventListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ServiceEventListener.class}, (p, m, a) -> {
                if (m.getName().equals("onLocationUpdated")) heard.add(((PositionFix) a[0]).getLatitude() + "," + ((PositionFix) a[0]).getLongitude());
                if (m.getName().equals("onFixStatusChanged")) heard.add(String.valueOf(a[0]));
                return null;
            }));
            c.startLocation("shipkey");
            // Drains the main looper so the events caused by startLocation arrive before the list
            // is cleared; only the events from onEnterSite are then checked.
            shadowOf(Looper.getMainLooper()).idle();
            heard.clear();
            c.onEnterSite("Ship"); // the engine's site entry pushes the provider's location again
            shadowOf(Looper.getMainLooper()).idle();
            // The status NAO_COARSE_LOCATION is expected before the provider's fix 43.29,5.36.
            assertEquals("[NAO_COARSE_LOCATION, 43.29,5.36]", heard.toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void plainAddressHasNoProviderAndBadPayloadsPushNothing() throws Exception {
        AppSupport.device(true);
        StorageDirs.initialize(app);
        // A street address is not a URL, so the site gets no provider.
        assertFalse(site("1 Quay Street").hasProvider());

        PositioningConfig ship = site("http://127.0.0.1:1/ship");
        // Text that is not JSON makes the parser return false.
        assertFalse(JsonHelper.parseShipLocation(ship.getSites().get(0), "not json"));
        // a payload without the heading is read but nothing is pushed
        assertTrue(JsonHelper.parseShipLocation(ship.getSites().get(0), SHIP.replace(",\"shipLocationStats\":{\"heading\":87.5}", "")));
        // The latitude is still 0.0: the heading-less payload was accepted, but no location was
        // set from it.
        assertEquals(0.0, ship.getProvider().getLocation().getLatitude(), 0);
        assertEquals("", ship.getProvider().execute()); // nothing listens there
    }
}
