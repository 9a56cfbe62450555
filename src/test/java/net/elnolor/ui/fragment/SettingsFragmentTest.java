/*
 * Tests the settings screen's auto-download switch and its edition choice against the test content
 * server. The first test lets ActivityMain download the issues and opens settings from its menu.
 * It then toggles auto-download and checks that a DOWNLOAD_ISSUE push starts no service. Next it
 * picks the second edition and checks the stored zone, the calendar request sent for it, the purge
 * of a stale cover and the reopened issue. The second test hosts the fragment in a bare Activity
 * with the server stopped and checks that a failed change keeps the stored zone.
 */
package net.elnolor.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.Menu;

import java.util.Arrays;

import contentserver.ContentServer;

import net.elnolor.AppTest;
import net.elnolor.replica.DeviceMessagingHelper;
import net.elnolor.replica.FileStructure;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.model.Entity;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.ScreenModelFactory;
import net.elnolor.ui.ActivityMain;
import net.elnolor.ui.R;
import net.elnolor.utils.DateHelpers;
import net.elnolor.utils.FileHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsFragmentTest extends AppTest {
    /**
     * SECOND is checked for completeness; FIRST supplies the cover that is expected to be purged.
     */
    private static final IssueKey FIRST = new IssueKey("Gazette", DateHelpers.dateFromString("2024-05-01"));
    private static final IssueKey SECOND = new IssueKey("Gazette", DateHelpers.dateFromString("2024-05-02"));

    /** Every file of the issue is on the device, as the settings' purge checks. */
    private boolean complete(IssueKey key) {
        // Without a manifest, the issue counts as incomplete before any entity is checked.
        if (!FileHelpers.exists(FileStructure.getInstance(app()).issueManifestFile(key))) {
            return false;
        }
        // Every entity path listed by the issue's screen model must exist, and one missing file
        // makes the issue incomplete. An issue with no entities is complete once its manifest
        // exists.
        for (Entity entity : new ScreenModelFactory().getInstance(app(), PublicationManager.getInstance(app()).getIssue(key)).getAllEntity()) {
            if (!FileHelpers.exists(entity.path)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void anotherZoneReloadsItsCalendarPurgesWhatIsStaleAndReopensTheApp() throws Exception {
        startServer().grantSubscription(USER_ID);
        SharedPreferences prefs = app().getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE);
        final ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        final String firstCover = FileStructure.getInstance(app()).getIssuePreviewFile(FIRST);
        // Waits, up to the 120000 limit, for SECOND to be fully on the device and for FIRST's
        // cover preview to exist, so the purge has something to remove.
        runUntil(() -> complete(SECOND) && FileHelpers.exists(firstCover), 120000);

        Menu menu = shadowOf(main).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // The settings item is found by its title; contentEquals compares the string with the
            // CharSequence title.
            if (main.getString(R.string.settings).contentEquals(menu.getItem(i).getTitle())) {
                shadowOf(main).clickMenuItem(menu.getItem(i).getItemId());
            }
        }
        runUntil(() -> main.getFragmentManager().findFragmentById(R.id.settings) != null, 5000);
        SettingsFragment settings = (SettingsFragment) main.getFragmentManager().findFragmentById(R.id.settings);

        // The auto-download switch is the setting a DOWNLOAD_ISSUE push obeys.
        settings.findPreference("AUTO_DOWNLOAD_IS_ENABLE").performClick(settings.getPreferenceScreen());
        // Clears earlier started services so the null check below sees only what the push starts.
        shadowOf(app()).clearStartedServices();
        DeviceMessagingHelper.onMessage(app(), new Intent().putExtra("MSG_NAME", "DOWNLOAD_ISSUE")
                .putExtra("PUB_NAME", "Gazette").putExtra("ISSUE_DATE", "2024-05-01"));
        assertNull(shadowOf(app()).getNextStartedService());

        ListPreference zones = (ListPreference) settings.findPreference("ZONE_NAME");
        // The zone list holds the two editions in this order, so item 1 is the national edition.
        assertEquals("[City edition, National edition]", Arrays.toString(zones.getEntries()));
        zones.performClick(settings.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks the second entry of the latest alert dialog, which is the list the ListPreference
        // shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The national calendar has only the first issue: the listener closes the settings and the app opens it.
        runUntil(() -> main.getFragmentManager().findFragmentById(R.id.settings) == null
                && "2024-05-01".equals(main.getTitle().toString()), 120000);
        assertEquals("national", prefs.getString("ZONE_NAME", null));
        assertTrue(prefs.getBoolean("WAS_ZONE_CHANGED", false));
        boolean asked = false;
        for (ContentServer.Request request : server.getReceived()) {
            // Any received retrievePubIssueDates call with zone "national" satisfies the check,
            // and |= keeps the result true once it has been seen.
            asked |= "retrievePubIssueDates".equals(request.methodName) && "national".equals(request.params.get("zone"));
        }
        assertTrue(asked);
        // The first issue was not on the device: its cover from the old calendar is purged.
        assertFalse(FileHelpers.exists(firstCover));
    }

    @Test
    public void inAScreenThatDoesNotListenAZoneChangeThatFailsLeavesTheZone() throws Exception {
        // The server is started and stopped at once, so the new zone's calendar download fails.
        startServer().stop();
        SharedPreferences prefs = app().getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE);
        String zone = prefs.getString("ZONE_NAME", null);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsFragment settings = new SettingsFragment();
        // commitNow attaches the fragment synchronously, so its preferences exist right after this
        // call.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        settings.findPreference("ZONE_NAME").performClick(settings.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The server is gone: the calendar's download fails at once and its answer is handled.
        long end = System.currentTimeMillis() + 2000;
        // No state can be polled for the failure, so the wait runs 2000 ms of wall time, within
        // runUntil's 10000 limit, before the zone is compared.
        runUntil(() -> System.currentTimeMillis() > end, 10000);
        assertEquals(zone, prefs.getString("ZONE_NAME", null));
    }
}
