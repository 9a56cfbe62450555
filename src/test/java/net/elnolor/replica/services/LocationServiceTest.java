/*
 * Tests how LocationService picks a zone. The first test grants both location permissions and
 * registers a geocoded Denver address with ShadowDeviceGeocoder. It then builds ActivityMain,
 * simulates a GPS fix at the same coordinates and polls the stub server until a
 * retrievePubIssueDates request for zone "city" arrives, after which it checks the zone RSSManager
 * holds. The second test replaces Geocoder with a shadow that answers null and calls
 * geocodeForward directly. It collects the what codes that a main-looper Handler receives.
 */
package net.elnolor.replica.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import contentserver.ContentServer;

import net.elnolor.AppTest;
import net.elnolor.ShadowDeviceGeocoder;
import net.elnolor.replica.RSSManager;
import net.elnolor.ui.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest extends AppTest {

    @Test
    public void theFirstFixPicksTheFirstZoneItsAddressMatchesAndReloadsThatCalendar() throws Exception {
        startServer();
        // Both permissions are granted before the activity is set up, so location access is
        // already allowed when ActivityMain starts.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // A Denver address: its postal code is the city edition's ("80#"), its country the national one's.
        Address address = new Address(Locale.US);
        address.setPostalCode("80202");
        address.setCountryCode("US");
        // The fix below uses the same 39.75, -104.99, so the geocoder has this one address to give
        // for it.
        ShadowDeviceGeocoder.putAddresses(39.75, -104.99, Collections.singletonList(address));
        // The activity is set up before the fix is simulated, because the LocationManager shadow
        // delivers a fix only to listeners it already holds.
        Robolectric.buildActivity(ActivityMain.class).setup();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.75);
        fix.setLongitude(-104.99);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Polls for up to 60 s. Only a request that names zone "city" ends the wait, so a request
        // for any other zone keeps it waiting and the test fails on timeout.
        runUntil(() -> {
            for (ContentServer.Request request : server.getReceived()) {
                if ("retrievePubIssueDates".equals(request.methodName) && "city".equals(request.params.get("zone"))) {
                    return true;
                }
            }
            return false;
        }, 60000);
        // Once the request has arrived, the zone kept by RSSManager must be the same "city".
        assertEquals("city", RSSManager.getInstance(app()).getZone());
    }

    /** A geocoder that finds no match, or has no backend, and answers null. */
    @Implements(Geocoder.class)
    public static class ShadowNullGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Answers null rather than an empty list for every location. This is the case the
            // second test covers.
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowNullGeocoder.class)
    public void aFixTheGeocoderAnswersNullForIsRepliedNoZone() throws Exception {
        // A copy-on-write list, so runUntil's condition can read it while the handler appends to
        // it.
        List<Integer> replies = new CopyOnWriteArrayList<>();
        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what);
            }
        });
        // A bare fix with no coordinates set. With the null geocoder, any coordinates get the same
        // null answer.
        LocationService.geocodeForward(app(), replyTo, new Location(LocationManager.GPS_PROVIDER));
        runUntil(() -> !replies.isEmpty(), 10000);
        // Exactly one reply is expected, what 33. A second reply, or a different code, fails the
        // test.
        assertEquals(Collections.singletonList(33), replies);
    }
}
