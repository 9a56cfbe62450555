/*
 * Drives the news menu item of ActivityMain against the stub server, using Robolectric shadows to
 * click menu items and read the latest AlertDialog. newsList taps the item and waits for a dialog
 * with a list that is not the one passed in, so a repeated tap is not mistaken for the earlier
 * dialog. The online test follows a title into ActivityBreakingNews, fires its two share items and
 * hands its result back to ActivityMain. The offline test stops the server and later brings one up
 * again on the same port, to cover both no held news and news held from an earlier fetch.
 */
package net.elnolor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;

import java.util.ArrayList;

import contentserver.ContentServer;

import net.elnolor.AppTest;
import net.elnolor.replica.IconCache;
import net.elnolor.replica.model.SBreakingNews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The toolbar's news item: the server's feed listed, a title opened in the reader, shared, and the
 * unread news returned; offline, the news held or a word on the connection.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityBreakingNewsTest extends AppTest {
    @Test
    public void theNewsItemShowsTheServersFeedToShareAndBackReturnsTheUnreadNews() throws Exception {
        startServer().grantSubscription(USER_ID);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // With null as the earlier dialog, any dialog that has a list counts.
        AlertDialog list = newsList(main, null);
        // Both items of the server's feed are listed.
        assertEquals(2, list.getListView().getAdapter().getCount());
        TextView title = (TextView) list.getListView().getAdapter().getView(1, null, list.getListView());
        assertEquals("Road works on Main Street", title.getText().toString());
        // The dot before the title has the size it is drawn at.
        assertEquals(4, title.getCompoundDrawables()[0].getBounds().width());
        shadowOf(list).clickOnItem(0);
        // The started intent is kept, because the result is later delivered back against it.
        Intent started = shadowOf(main).getNextStartedActivity();
        ActivityBreakingNews news = Robolectric.buildActivity(ActivityBreakingNews.class, started).setup().get();
        // The title gives the item's place among both items: item 0 is "1 of 2".
        assertEquals("1 of 2", news.getTitle().toString());

        shadowOf(news).clickMenuItem(R.id.menu_share_email);
        Intent mail = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Storm warning", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        shadowOf(news).clickMenuItem(R.id.menu_share_facebook);
        Intent facebook = shadowOf(news).getNextStartedActivity();
        assertEquals(ActivityWebBrowser.class.getName(), facebook.getComponent().getClassName());
        String shared = facebook.getStringExtra(ActivityWebBrowser.PARAM_URL);
        // The shared link is the opened item's page on the stub server, at the end of the URL
        // after "?u=".
        assertTrue(shared, shared.endsWith("?u=http://localhost:" + server.getPort() + "/files/web/weather.html"));

        news.onBackPressed();
        // Back sets result code 7 and returns the news not yet opened in the result extra.
        assertEquals(7, shadowOf(news).getResultCode());
        ArrayList<SBreakingNews> unread = shadowOf(news).getResultIntent()
                .getParcelableArrayListExtra(ActivityBreakingNews.PARAM_BREAKING_NEWS);
        // Only the title that was never opened is left unread.
        assertEquals(1, unread.size());
        assertEquals("Road works on Main Street", unread.get(0).title);
        // Hands the result to ActivityMain as if the news screen had returned to it.
        shadowOf(main).receiveResult(started, 7, shadowOf(news).getResultIntent());

        // The earlier dialog is passed so that the wait holds out for the new list. Opening item 1
        // now gives "2 of 2".
        shadowOf(newsList(main, list)).clickOnItem(1);
        assertEquals("2 of 2", Robolectric.buildActivity(ActivityBreakingNews.class,
                shadowOf(main).getNextStartedActivity()).setup().get().getTitle().toString());
    }

    @Test
    public void offlineTheNewsItemShowsTheNewsHeldElseAWordOnTheConnection() throws Exception {
        int port = startServer().getPort();
        server.stop();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The news item's menu id is the ordinal of the NEWS icon.
        assertTrue(shadowOf(main).clickMenuItem(IconCache.ICON.NEWS.ordinal()));
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        // With the server stopped and no news held, the dialog's view is a TextView asking the
        // user to check the connection.
        assertEquals(main.getString(R.string.check_internet_connection),
                ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());

        // A new server on the old port lets the next tap fetch the feed.
        server = new ContentServer(new File("stubs/server-data"), port);
        newsList(main, ShadowAlertDialog.getLatestAlertDialog()).dismiss();
        // Stopped again after the fetch, so the next list can only come from news held on the
        // device.
        server.stop();
        assertEquals(2, newsList(main, ShadowAlertDialog.getLatestAlertDialog()).getListView().getAdapter().getCount());
    }

    /** Taps the news item and gives the list of titles shown after the given dialog. */
    private AlertDialog newsList(ActivityMain main, AlertDialog after) throws Exception {
        assertTrue(shadowOf(main).clickMenuItem(IconCache.ICON.NEWS.ordinal()));
        // Compares by identity with the earlier dialog and also requires a list view, so a
        // message-only dialog does not end the wait.
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != after
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 20000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
