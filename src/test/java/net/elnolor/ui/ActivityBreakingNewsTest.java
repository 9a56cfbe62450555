package net.elnolor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;

import net.elnolor.AppTest;
import net.elnolor.replica.IconCache;
import net.elnolor.replica.model.SBreakingNews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The toolbar's news item: the server's feed in the reader, shared, and the unread news returned. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityBreakingNewsTest extends AppTest {
    @Test
    public void theNewsItemShowsTheServersFeedToShareAndBackReturnsTheUnreadNews() throws Exception {
        startServer().grantSubscription(USER_ID);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(IconCache.ICON.NEWS.ordinal()));
        runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 20000);
        Intent started = shadowOf(main).getNextStartedActivity();
        ActivityBreakingNews news = Robolectric.buildActivity(ActivityBreakingNews.class, started).setup().get();
        assertEquals("1 of 2", news.getTitle().toString());

        shadowOf(news).clickMenuItem(R.id.menu_share_email);
        Intent mail = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Storm warning", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        shadowOf(news).clickMenuItem(R.id.menu_share_facebook);
        Intent facebook = shadowOf(news).getNextStartedActivity();
        assertEquals(ActivityWebBrowser.class.getName(), facebook.getComponent().getClassName());
        String shared = facebook.getStringExtra(ActivityWebBrowser.PARAM_URL);
        assertTrue(shared, shared.endsWith("?u=http://localhost:" + server.getPort() + "/files/web/weather.html"));

        news.onBackPressed();
        assertEquals(7, shadowOf(news).getResultCode());
        ArrayList<SBreakingNews> unread = shadowOf(news).getResultIntent()
                .getParcelableArrayListExtra(ActivityBreakingNews.PARAM_BREAKING_NEWS);
        assertEquals(1, unread.size());
        assertEquals("Road works on Main Street", unread.get(0).title);
        shadowOf(main).receiveResult(started, 7, shadowOf(news).getResultIntent());
    }
}
