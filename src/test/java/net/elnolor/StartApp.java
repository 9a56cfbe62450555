/*
 * Runs the app once from launch instead of checking one rule. After ActivityMain is set up, a loop
 * lets pending work run in one-second slices and follows each activity the current top one starts,
 * building it with the intent that started it. The loop ends once five seconds pass with no new
 * activity, or after a minute in all. The top activity's window is then drawn into a bitmap saved
 * as PNG, and print walks its visible views to list text, web pages and pager positions.
 */
package net.elnolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import com.android.vending.billing.StandInBillingService;

import net.elnolor.ui.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here, where Robolectric is the host: starts the content server's stand-in on a
 * free port, points the app at it, gives the device its market's billing service (the stand-in,
 * unpaid), launches ApplicationReplica and ActivityMain as Android would,
 * delivers started services and opens started activities until the app is quiet, then writes a PNG
 * of the screen to target/screen.png and prints what it shows. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        // Called before ActivityMain is built, since setup() runs the activity's onCreate and
        // onResume at once.
        startServer();
        // The device's market, with its billing service (the stand-in, which answers unpaid).
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending",
                StandInBillingService.class.getName()), new StandInBillingService().onBind(null));
        // setup() takes the activity through create, start, resume and visible, so the screen is
        // laid out before the loop.
        Activity top = Robolectric.buildActivity(ActivityMain.class).setup().get();
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 60000;
        // Two limits: quietSince is reset each time a new activity opens, ending the loop after 5
        // s without one, while end caps the whole run at 60 s even if activities keep starting.
        while (System.currentTimeMillis() - quietSince < 5000 && System.currentTimeMillis() < end) {
            final Activity current = top;
            // An always-true condition with a 1000 ms limit is used just to let pending work run
            // before looking for a started activity.
            runUntil(() -> true, 1000);
            Intent next = shadowOf(current).getNextStartedActivity();
            // Intents with no component name no class to build, so they are passed over.
            if (next != null && next.getComponent() != null) {
                System.out.println("Started " + next.getComponent().getShortClassName());
                // The new activity gets the intent that started it, so it sees that intent's
                // extras, and it becomes the one drawn at the end.
                top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                quietSince = System.currentTimeMillis();
            }
            // Pause between passes so the loop does not spin while background threads work.
            Thread.sleep(100);
        }
        View root = top.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a window not yet laid out gives a 1x1
        // image instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + top.getClass().getSimpleName() + " \"" + top.getTitle() + "\", "
                + root.getWidth() + "x" + root.getHeight() + ", saved to " + png.getPath());
        print(root);
    }

    /**
     * Depth-first walk: a view that is not VISIBLE is skipped with its whole subtree, and
     * TextViews, WebViews and ViewPagers with an adapter are printed as leaves, so children of a
     * pager are not listed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println("  web page: " + url);
            if (url != null && url.startsWith("file://")) {
                try {
                    String html = new String(java.nio.file.Files.readAllBytes(new File(android.net.Uri.parse(url).getPath()).toPath()));
                    // Drops the head section (across lines, because of (?s)) and every tag, then
                    // collapses whitespace, e.g. "<head>x</head><p>Hi  there</p>" prints "Hi
                    // there".
                    System.out.println("  page text: " + html.replaceAll("(?s)<head>.*</head>|<[^>]*>", " ").replaceAll("\\s+", " ").trim());
                } catch (java.io.IOException e) {
                    System.out.println("  page unreadable: " + e);
                }
            }
        } else if (view instanceof android.support.v4.view.ViewPager && ((android.support.v4.view.ViewPager) view).getAdapter() != null) {
            android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) view;
            // getCurrentItem counts from zero, hence the +1: the first page prints as "screen 1 of
            // N".
            System.out.println("  pages: screen " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
