/*
 * Runs the classifieds screens against the stub server. These are the ActivityClassifieds category
 * grid, ActivityClassifiedsAds for one category and ActivityClassifiedsAd for one ad, each built
 * from the intent the screen before it started. pick builds the options menu into a RoboMenu and
 * selects items by title, and opened asserts the started class before building it. Image files are
 * deleted to force downloads. Window roots, shown dialogs and the ads screen's private handler,
 * read by reflection, are checked for reports that arrive late, after leaving or switching.
 */
package net.elnolor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import net.elnolor.AppTest;
import net.elnolor.replica.FileStructure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Categories, a category's ads and an ad with its images, from the server, with next and previous. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityClassifiedsTest extends AppTest {
    private static String text(View view) {
        // Reads the idText TextView inside the given view.
        return ((TextView) view.findViewById(R.id.idText)).getText().toString();
    }

    /** Picks the toolbar item with the given title, as the screen's menu builds it. */
    private static void pick(Activity activity, int title) {
        Menu menu = new RoboMenu(activity);
        // The menu is built fresh on each call, as the screen's own onCreateOptionsMenu builds it.
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Compared with contentEquals because getTitle returns a CharSequence. Every item
            // whose title matches is selected.
            if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                activity.onOptionsItemSelected(menu.getItem(i));
            }
        }
    }

    private <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if the next started activity is of another class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void aCategoryOpensItsAdsAndAnAdItsImages() throws Exception {
        startServer();
        ActivityClassifieds categories = Robolectric.buildActivity(ActivityClassifieds.class).setup().get();
        GridView grid = (GridView) categories.findViewById(R.id.grid_layout);
        // Two categories are expected, with "Homes" at position 1.
        runUntil(() -> grid.getAdapter().getCount() == 2, 20000);
        assertEquals("Homes", text(grid.getAdapter().getView(1, null, grid)));

        // Position 0 opens the first category, whose title is "Cars".
        grid.performItemClick(null, 0, 0);
        ActivityClassifiedsAds ads = opened(categories, ActivityClassifiedsAds.class);
        GridView adGrid = (GridView) ads.findViewById(R.id.grid_layout);
        File car2 = new File(FileStructure.getInstance(app()).getClassifiedAdImageFile("car2.png"));
        // Waits for both ads and for car2.png, the image the later steps delete and fetch again.
        runUntil(() -> adGrid.getAdapter().getCount() == 2 && car2.exists(), 20000);
        assertEquals("2009 hatchback, one owner.", text(adGrid.getAdapter().getView(1, null, adGrid)));
        // Waits until the latest dialog is no longer showing.
        runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000);
        // Only the screen's own window: its downloads' progress dialogs are gone once closed.
        assertEquals(1, Arrays.stream(WindowManagerGlobal.getInstance().getViewRootNames())
                .filter(name -> name.contains("/" + ActivityClassifiedsAds.class.getName() + "/")).count());
        // Next goes to "Homes", which has one ad, and previous goes back to "Cars", which has two.
        pick(ads, R.string.next_cat);
        runUntil(() -> adGrid.getAdapter().getCount() == 1, 20000);
        assertEquals("Homes", ads.getTitle().toString());
        pick(ads, R.string.prev_cat);
        runUntil(() -> adGrid.getAdapter().getCount() == 2, 20000);
        assertEquals("Cars", ads.getTitle().toString());

        car2.delete(); // the ad fetches an image that is not on the device
        // Position 1 opens the second ad, so its title reads "Ad 2/2".
        adGrid.performItemClick(null, 1, 1);
        ActivityClassifiedsAd ad = opened(ads, ActivityClassifiedsAd.class);
        assertEquals("Cars. Ad 2/2", ad.getTitle().toString());
        assertEquals("2009 hatchback, one owner.", text(ad.getWindow().getDecorView()));
        Gallery gallery = (Gallery) ad.findViewById(R.id.idGallery);
        // the gallery shows the 40 px wide picture once it is fetched, in place of the 64 px "not found"
        runUntil(() -> gallery.getChildCount() == 1
                && ((ImageView) gallery.getChildAt(0)).getDrawable().getIntrinsicWidth() == 40, 20000);
        pick(ad, R.string.next_ad);
        // Next from the last ad wraps to 1/2, and previous returns to 2/2.
        assertEquals("Cars. Ad 1/2", ad.getTitle().toString());
        pick(ad, R.string.prev_ad);
        assertEquals("Cars. Ad 2/2", ad.getTitle().toString());

        // Back while the picture is fetched again: its download's reports come to a closed screen.
        car2.delete();
        pick(ad, R.string.next_ad);
        // Coming back to ad 2 starts a new fetch of car2.png.
        pick(ad, R.string.prev_ad);
        // Waits in real time, up to 20 s, for the downloaded file to appear.
        for (long end = System.currentTimeMillis() + 20000; !car2.exists(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // The number of dialogs shown before back is kept to compare against afterwards.
        int shown = ShadowDialog.getShownDialogs().size();
        ad.onBackPressed();
        // Runs a second of the main looper, so any reports posted after back are handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No dialog is shown after the screen closes.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aCategoryWhoseAdsFailShowsNoAdsAndLateAdsOfAnotherStayAway() throws Exception {
        startServer();
        ActivityClassifieds categories = Robolectric.buildActivity(ActivityClassifieds.class).setup().get();
        GridView grid = (GridView) categories.findViewById(R.id.grid_layout);
        runUntil(() -> grid.getAdapter().getCount() == 2, 20000);
        grid.performItemClick(null, 0, 0);
        ActivityClassifiedsAds ads = opened(categories, ActivityClassifiedsAds.class);
        GridView adGrid = (GridView) ads.findViewById(R.id.grid_layout);
        // Waits until the Cars category shows its two ads.
        runUntil(() -> adGrid.getCount() == 2, 20000);

        // Next twice: the Homes ads arrive after the switch back to Cars, whose download fails.
        pick(ads, R.string.next_cat);
        // Reads the private field "handler" by reflection, so renaming that field breaks this
        // test.
        Field field = ActivityClassifiedsAds.class.getDeclaredField("handler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(ads);
        // After next, strCat names the Homes category, and that name is the object the reply
        // message carries.
        String homes = ads.strCat;
        // Sleeps without running the main looper, so the Homes reply (what 18) stays queued until
        // after the switch back.
        for (long end = System.currentTimeMillis() + 20000; !handler.hasMessages(18, homes); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // With the server stopped, the Cars download started by the next switch fails.
        server.stop();
        // A second next wraps back to "Cars", the first of the two categories.
        pick(ads, R.string.next_cat);
        long end = System.currentTimeMillis() + 2000;
        // Waits until at least 2 s have passed and no what 18 message remains queued.
        runUntil(() -> System.currentTimeMillis() > end && !handler.hasMessages(18), 20000);
        assertEquals("Cars", ads.getTitle().toString());
        // Cars shows no ads: its own download failed, and the Homes ads that came later are not
        // shown.
        assertEquals(0, adGrid.getCount());
    }
}
