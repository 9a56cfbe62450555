/*
 * Enumerates named settings, each holding the key under which its string value is stored in one
 * private SharedPreferences file. A static TreeMap, built once at class load, maps keys back to
 * constants for lookup and sorted listing. Reads fall back to a default when the stored value is
 * missing or empty, and the integer and flag helpers parse that string.
 */
package net.elnolor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.TreeMap;

public enum PROPERTY
{
    CLASSIFIEDS ("classifieds"),
    SUBSCRIPTION_MODEL("subscription.model"),
    DISABLE_PUBLICATIONS("disable.publications"),
    DISABLE_ISSUES ("disable.issues"),
    SHOW_BANNERS_IN_PAGE_VIEW ("show.banners.in.page.view"),
    HIDE_BANNERS_IN_PAGE_VIEW_AFTER ("hide.banners.in.page.view.after"),
    USE_ISSUE_NAMES ("use.issue.names"),
    SHOW_HIDE_DELETE_CHECK_BOXES ("Show/Hide 'Delete' Check Boxes"),
    SPREAD_MODE ("spread.mode"),
    START_DOWNLOAD_ON_FIRST_LAUNCH("start.download.on.first.launch"),
    SHOW_ARTICLES_BUTTON ("show.articles.button"),
    DISABLE_NEWS ("disable.news"),
    DISABLE_SECTION ("disable.section"),
    DISABLE_SEARCH ("disable.search"),
    DISABLE_PAGES ("disable.page"),
    CRASH_REPORT ("crash.report"),
    FIT_TO_SCREEN_SIZE ("fit.to.screen.size"),
    PROMPT_TO_CONTINUE_READING ("prompt.to.continue.reading"),
    FREE_DAYS ("free.days"),
    TOTAL_NUMBER_OF_DOWNLOADED_ISSUES ("total.number.of.downloaded.issues"),
    STOP_BACKGROUND_DOWNLOADS_AFTER_DAYS ("stop.background.downloads.after.days"),
    SHOW_PUZZLES_BUTTON  ("show.puzzles.button"),
    HIDE_TOOLBAR_ON_INTERSTITIAL ("hide.toolbar.on.interstitial"),
    HIDE_TOOLBAR ("hide.toolbar"),
    LIST_EMAILS_FOR_SEND_LOG  ("list.emails.for.send.log"),
    MIN_PAGE_VIEW_STATISTICS_INTERVAL ("min.page.view.statistics.interval"),
    SHOW_PAGE_CENTER ("show.page.center"),
    PRESSPLUS_ZONE ("pressplus.zone"),
    BRIGHTCOVE_USER_TOKEN ("brightcove.user.token"),
    SHOW_AUDIOPLAYER_TOOLBAR_BUTTON ("show.audioplayer.toolbar.button"),
    DISABLE_BREAKING_NEWS_BADGE_ICON ("disable.breaking.news.badge.icon"),
    APP_PACKAGE_NAME("test.app.package.name");

    private final String name;

    /**
     * Name of the single preferences file that every constant reads and writes; values stored
     * under a different file name would not be seen.
     */
    private static final String RSSManagerSharedPreferences = "RSS_MANAGER_SHARED_PREFERENCES";

    /**
     * Keyed and sorted by stored key, not constant name. It is filled in the static block below,
     * which runs after all enum constants have been constructed.
     */
    private static TreeMap<String, PROPERTY> table = new TreeMap<String, PROPERTY>();
    static {
        for (PROPERTY prop : PROPERTY.values())
            table.put(prop.getName(), prop);
    }

    PROPERTY(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Looks up by stored key: "disable.news" gives DISABLE_NEWS, while "DISABLE_NEWS" gives null,
     * as does any unknown key.
     */
    public static PROPERTY valueOfByName(String name)
    {
        return (table.containsKey(name)) ? table.get(name) : null;
    }

    /**
     * Joins all keys in ascending order with '_' between them, e.g. keys "a.b" and "c" give
     * "a.b_c".
     */
    public static String toSortedString()
    {
        StringBuilder sb = new StringBuilder();
        for (String name : table.keySet())
        {
            if (sb.length() > 0)
                sb.append('_');
            sb.append(name);
        }
        return sb.toString();
    }

    public String get(Context context) {
        return get(context, "");
    }

    public String get(Context context, int mode) {
        return get(context, "", mode);
    }

    /**
     * Returns null when the value is absent, empty or not a decimal integer, because "" fails to
     * parse and the exception is ignored.
     */
    public Integer getInteger(Context context) {
        Integer value = null;
        try {
            value = Integer.parseInt(get(context, ""));
        } catch (NumberFormatException e) {
        }
        return value;
    }

    /**
     * Falls back to parsing defValue when the stored value is not a number. defValue must itself
     * parse, or the second NumberFormatException reaches the caller.
     */
    public Integer getInteger(Context context, String defValue) {
        Integer value;
        try {
            value = Integer.parseInt(get(context, defValue));
        } catch (NumberFormatException e) {
            value = Integer.parseInt(defValue);
        }
        return value;
    }


    /**
     * An empty stored string is treated like a missing one, so defaultValue is returned in both
     * cases; mode is passed straight to getSharedPreferences.
     */
    public String get(Context context, String defaultValue, int mode)
    {
        SharedPreferences pref = context.getSharedPreferences(RSSManagerSharedPreferences, mode);
        String value =  pref.getString(name, defaultValue);
        if (TextUtils.isEmpty(value)) {
            value = defaultValue;
        }
        return value;
    }

    public String get(Context context, String defaultValue)
    {
        return get(context, defaultValue, Context.MODE_PRIVATE);
    }

    /**
     * True only for the exact string "1"; values such as "true" or " 1" count as unset.
     */
    public boolean isSet(Context context)
    {
        return "1".equals(get(context));
    }

    public void set(Context context, String prop) {
        SharedPreferences pref = context.getSharedPreferences(RSSManagerSharedPreferences, Context.MODE_PRIVATE);
        // commit writes synchronously before returning, so a read made right afterwards sees the
        // new value.
        pref.edit().putString(name, prop).commit();
    }

    /**
     * Removes every key in this preferences file, not only the ones this enum declares.
     */
    public static void clearProperties(Context context) {
        SharedPreferences pref = context.getSharedPreferences(RSSManagerSharedPreferences, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear().commit();
    }
}
