/*
 * Base activity that adds shared behaviour: the action-bar background, bookkeeping of statistic
 * events, and a delayed welcome screen. onCreate obtains the manager singletons the other methods
 * use. onResume and onPause toggle isActivityVisible, and every pause closes all open statistic
 * events. onRestart may show the welcome screen, but a startActivity or startActivityForResult
 * call from this activity clears toRunWelcomeScreen, so coming back from that child activity skips
 * it once. HandlerImpl receives the result of the can-run download and opens that page.
 */
package net.elnolor.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.elnolor.replica.IconCache;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.StatisticsManager;
import net.elnolor.utils.S;

public abstract class AbstractActivity extends FragmentActivity {
    private static boolean debug = false;
    /**
     * Delay in milliseconds before the welcome page is opened; the page is only shown if the
     * activity is still visible at that point.
     */
    private static final int RUN_WELCOME_SCREEN_DELAY = 1000;

    private Handler handler;
    /**
     * Starts true, is cleared whenever this activity launches another, and is set back to true by
     * runWelcomeScreen, so only the next restart is skipped.
     */
    private boolean toRunWelcomeScreen = true;
    private boolean isActivityVisible;
    /**
     * Ids of open statistic events; closeStatistic closes all of them and then clears the list.
     */
    private List<String> statisticContentIds = new ArrayList<String>(2);
    private PublicationManager pubMng;
    private StatisticsManager statMng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new HandlerImpl(this);
        pubMng = PublicationManager.getInstance(this);
        statMng = StatisticsManager.getInstance(this);

        ActionBar bar = getActionBar();
        if (bar != null) {
            Drawable value = IconCache.getInstance(this.getApplicationContext())
                    .getIconDrawable(IconCache.ICON.TOOLBAR_BACKGROUND);
            bar.setBackgroundDrawable(value);
        }
    }

    @Override
    protected void onRestart() {
        if (debug) {
            Log.d(S.log.activityMain, "AbstractActivity.onRestart() run=" + toRunWelcomeScreen);
        }
        super.onRestart();
        runWelcomeScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (debug) {
            Log.d(S.log.activityMain, "AbstractActivity.onResume()");
        }
        isActivityVisible = true;
        statMng.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (debug) {
            Log.d(S.log.activityMain, "AbstractActivity.onPause()");
        }
        isActivityVisible = false;
        // Ids added before a pause are not kept, because every one is closed and dropped here.
        closeStatistic();
    }

    protected void addStatistic(String contentId) {
        if (!TextUtils.isEmpty(contentId)) {
            statisticContentIds.add(contentId);
        }
    }

    /**
     * Closes and drops every open id that shares the new id's first five characters, then adds the
     * new id. For example, with "ABCDE-1" open, replacing with "ABCDE-2" closes "ABCDE-1".
     * Iterator.remove lets entries be dropped while looping.
     */
    protected void replaceStatistic(String contentId) {
        if (!TextUtils.isEmpty(contentId)) {
            String first5Characters = contentId.substring(0, 5);
            if (statisticContentIds.size() > 0) {
                Iterator<String> iterator = statisticContentIds.iterator();
                while (iterator.hasNext()) {
                    String toRemoveId = iterator.next();
                    if (toRemoveId.startsWith(first5Characters)) {
                        iterator.remove();
                        statMng.closeEvent(toRemoveId);
                    }
                }
            }
            statisticContentIds.add(contentId);
        }
    }

    protected void closeStatistic() {
        for (String statisticId : statisticContentIds) {
            statMng.closeEvent(statisticId);
        }
        statisticContentIds.clear();
    }

    /**
     * Returns the oldest id still open, or null when none are open.
     */
    public String getOpenedStatisticId() {
        return statisticContentIds.size() == 0 ? null : statisticContentIds.get(0);
    }

    protected void runWelcomeScreen() {
        // The welcome screen is only considered when the publication manager returns a non-null
        // modified value for "getNotificationImage".
        boolean canRunIsReceived = pubMng.getModified("getNotificationImage", null, null) != null;
        if (toRunWelcomeScreen && canRunIsReceived)
            runWelcomeScreen(handler);
        // Reset in every case, so a skip caused by launching a child activity applies to one
        // restart only.
        toRunWelcomeScreen = true;
    }

    private void runWelcomeScreen(final Handler handler) {
        final SharedPreferences prefs = getSharedPreferences(S.PREFERENCES, Context.MODE_PRIVATE);

        // The can-run download starts even when the welcome page has been turned off for good; its
        // outcome arrives at HandlerImpl.
        RSSManager.getInstance(this).downloadCanRunScreen(handler);

        // A stored true preference stops only the delayed welcome page below, not the download
        // above.
        boolean showOnce = prefs.getBoolean(S.pref.WEB_ABOUT_DO_NOT_SHOW_AGAIN, false);
        if (showOnce) {
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable fires, because the activity may have paused during the
                // delay.
                if (isActivityVisible) {
                    if (debug) {
                        Log.d(S.log.activityMain, "AbstractActivity.runWelcomeScreen()");
                    }
                    ActivityWebAbout.start(AbstractActivity.this, ActivityWebAbout.CONTENT_TYPE_WELCOME);
                }
            }
        }, RUN_WELCOME_SCREEN_DELAY);
    }

    @Override
    public void startActivity(Intent intent) {
        if (debug) {
            Log.d(S.log.activityMain, "AbstractActivity.startActivity");
        }
        toRunWelcomeScreen = false;
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        toRunWelcomeScreen = false;
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Static nested handler holding its own activity reference. A message with what 4 and arg1
     * equal to 1 opens the "canRun" web page; every other message is ignored.
     */
    private static class HandlerImpl extends Handler {
        private final Activity activity;

        private HandlerImpl(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            boolean taskFinishedSuccessfully = msg.arg1 == 1;
            switch (msg.what) {
                case 4:
                    if (taskFinishedSuccessfully) {
                        ActivityWebAbout.start(activity, "canRun");
                    }
                    break;
            }
        }
    }

}
