/*
 * Preference screen whose main job is switching the news zone. Picking a zone does not store it
 * directly. The change listener tells the host activity that a change started, asks RSSManager for
 * the newest feed of that zone and rejects the pick. HandlerImpl then gets the download result: on
 * success it stores the zone and runs a background check that asks the issue service to purge
 * issues whose files are missing. The host learns the change ended either from that task or from
 * the service's ISSUES_WERE_PURGED reply. The service connection is registered in onStart and
 * cancelled in onStop.
 */
package net.elnolor.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.model.Entity;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.ScreenModel;
import net.elnolor.replica.model.ScreenModelFactory;
import net.elnolor.replica.parser.ZoneParser;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.IssueManagerServiceConnector;
import net.elnolor.replica.services.commands.PurgeIssue;
import net.elnolor.ui.R;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.Resource;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private final Logger logger = LoggerFactory.getLogger(S.log.settingsFragment);

    /**
     * Static, so shared by every instance; when true, each issue's preview URL is logged at
     * creation, on a zone pick and after a purge.
     */
    public static boolean debug = false;

    /**
     * The attached activity if it implements SettingsFragmentListener, else null; every call on it
     * checks for null first.
     */
    SettingsFragmentListener listener;

    RSSManager rssMgr;
    PublicationManager pubMng;
    /**
     * Receives download results from RSSManager and, through the Messenger built around it,
     * messages from the issue service.
     */
    HandlerImpl handler;
    /**
     * Null when the app has no zones resource, because onCreate then removes the preference;
     * onResume and the handler check for this.
     */
    ListPreference zonesPref;
    FileStructure fileStructure;
    IssueManagerServiceConnector issueMng;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");

        this.rssMgr = RSSManager.getInstance(getActivity());
        this.pubMng = PublicationManager.getInstance(getActivity());
        this.fileStructure = FileStructure.getInstance(getActivity());
        this.handler = new HandlerImpl(this);
        this.issueMng = new IssueManagerServiceConnector(getActivity(),
                new Intent(getActivity(), IssueManagerService.class), Context.BIND_AUTO_CREATE, new Messenger(handler));

        // The file name and mode are set before the screen is inflated, so its preferences use the
        // S.PREFERENCES file, which onSharedPreferenceChanged also edits.
        PreferenceManager prefMgr = this.getPreferenceManager();
        prefMgr.setSharedPreferencesName(S.PREFERENCES);
        prefMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);
        this.addPreferencesFromResource(R.xml.preferences);

        PreferenceScreen screen = this.getPreferenceScreen();
        zonesPref = (ListPreference) screen.findPreference("ZONE_NAME");

        // The zone choices come from a raw XML resource; getIdentifier returns null when the app
        // has none.
        if (Resource.ZONES.getIdentifier(getActivity()) != null) {
            Integer zonesResourceId = Resource.ZONES.getIdentifier(getActivity());
            InputStream zonesInput = this.getResources().openRawResource(zonesResourceId);
            ZoneParser zoneParser = ZoneParser.parseZonesXml(zonesInput);
            String[] zonesName = zoneParser.getZoneNames();
            String[] zonesDesc = zoneParser.getZoneDescs();
            // If no zones were parsed, the entries declared in the preference resource stay as
            // they are.
            if (zonesName.length > 0) {
                zonesPref.setEntries(zonesDesc);
                zonesPref.setEntryValues(zonesName);
            }
            zonesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    if (listener != null){
                        listener.onStartZoneChanging();
                    }
                    if (debug) {
                        printIssuePreviewUrls();
                    }
                    // newValue is the entry value that was picked, which is one of the zone names
                    // set above.
                    rssMgr.downloadRSSMostRecent(handler, null, newValue.toString(),
                            true, true);

                    // Returning false rejects the pick, so the stored value stays until
                    // HandlerImpl sets it after the feed downloads; a failed download leaves the
                    // old zone in place.
                    return false;
                }
            });
        } else {
            // With no zones resource the preference is hidden and set to null.
            screen.removePreference(zonesPref);
            zonesPref = null;
        }

        if (debug) {
            printIssuePreviewUrls();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The reader shows the settings over its pages.
        view.setBackgroundColor(getResources().getColor(android.R.color.background_light));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activities not implementing the interface leave listener null; it is then not told.
        if (activity instanceof SettingsFragmentListener) {
            listener = (SettingsFragmentListener) activity;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        // Paired with cancel in onStop, the same span in which the preference listener is
        // registered.
        this.issueMng.register(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (zonesPref != null) {
            // getEntry gives the description matching the stored value, so the summary shows the
            // zone description, not its name.
            zonesPref.setSummary(getString(R.string.current_value_is, zonesPref.getEntry()));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.issueMng.cancel(getActivity());
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // ZONE_NAME is written when HandlerImpl calls setValue after a successful download. The
        // flag goes into the same preferences file to mark that a zone switch happened.
        if ("ZONE_NAME".equals(key)) {
            getActivity()
                    .getSharedPreferences(S.PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(S.pref.WAS_ZONE_CHANGED, true)
                    .apply();
        }
    }

    /**
     * Logs each issue key with its preview URL, one line per issue.
     */
    public void printIssuePreviewUrls() {
        List<IssueKey> issueKeys = this.pubMng.getAllIssueKeys();
        for (IssueKey key : issueKeys) {
            String url = this.pubMng.getIssuePreviewUrl(key);
            logger.debug(String.format("%s %s", key, url));
        }
    }

    /**
     * A static nested class that holds the fragment in a field. The no-argument Handler
     * constructor binds it to the looper of the thread that creates it, here the main thread in
     * onCreate.
     */
    private static class HandlerImpl extends Handler {

        SettingsFragment fragment;

        public HandlerImpl(SettingsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            // arg1 of SUCCESS means success; any other value is failure.
            boolean success = msg.arg1 == DownloaderMessage.SUCCESS;
            switch (msg.what) {
                // Result of the RSS download for a newly chosen zone.
                case DownloaderMessage.DOWNLOAD_MOST_RECENT_RSS_MSG:
                    Bundle data = msg.getData();
                    if (success) {
                        String zoneName = data.getString(S.bundle.ZONE_NAME);
                        fragment.rssMgr.setZone(zoneName);
                        if (fragment.zonesPref != null) {
                            // setValue stores the zone, which fires onSharedPreferenceChanged
                            // while the listener is registered, then the summary is refreshed to
                            // match.
                            fragment.zonesPref.setValue(zoneName);
                            fragment.zonesPref.setSummary(fragment.getString(R.string.current_value_is, fragment.zonesPref.getEntry()));
                        }

                        // The change is not finished yet; the purge task or the service reply
                        // (ISSUES_WERE_PURGED) ends it.
                        purgeIssuesAsync();

                    } else if (fragment.listener != null) {
                        // The stored zone is unchanged here, since the preference change listener
                        // returned false.
                        fragment.listener.onStopZoneChanging(false, "Please, check your internet connection");
                    }
                    break;
                // The purge run by the issue service is done, so offline data is reloaded before
                // reporting success.
                case DownloaderMessage.ISSUES_WERE_PURGED:
                    fragment.pubMng.loadOfflinePublicationsData();
                    if (fragment.listener != null) {
                        fragment.listener.onStopZoneChanging(true, null);
                    }
                    if (debug) {
                        fragment.printIssuePreviewUrls();
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Runs on a worker thread. An issue is queued for purging, preview included, when its
         * manifest file is missing or when any entity of its screen model has no file on disk. For
         * example, with three issues, one missing its manifest and one missing a single image, two
         * bundles are sent together in one PurgeIssue command.
         */
        private void purgeIssuesAsync() {
            new AsyncTask<Void, Void, Boolean>(){

                @Override
                protected Boolean doInBackground(Void... voids) {
                    ScreenModelFactory factory = new ScreenModelFactory();
                    ArrayList<Bundle> args = new ArrayList<>();
                    for (IssueKey key : fragment.pubMng.getAllIssueKeys()) {
                        // A missing manifest is enough to queue the purge, and continue skips
                        // building a screen model for that issue.
                        if (!FileHelpers.exists(fragment.fileStructure.issueManifestFile(key))) {
                            Bundle arg = new Bundle();
                            arg.putParcelable(PurgeIssue.PARAM_ISSUE_KEY, key);
                            arg.putBoolean(PurgeIssue.PARAM_PURGE_PREVIEW, true);
                            args.add(arg);
                            continue;
                        }

                        ScreenModel model = factory.getInstance(fragment.getActivity(), fragment.pubMng.getIssue(key));

                        boolean purge = false;
                        List<Entity> entities = model.getAllEntity();
                        // The scan stops at the first entity whose file is missing, since one is
                        // enough to purge the issue.
                        for (Entity entity : entities) {
                            if (!FileHelpers.exists(entity.path)) {
                                purge = true;
                                break;
                            }
                        }
                        if (purge) {
                            Bundle arg = new Bundle();
                            arg.putParcelable(PurgeIssue.PARAM_ISSUE_KEY, key);
                            arg.putBoolean(PurgeIssue.PARAM_PURGE_PREVIEW, true);
                            args.add(arg);
                        }
                    }

                    // Nothing to purge, so no command goes to the service. Returning true lets
                    // onPostExecute report success right away.
                    if (args.size() == 0) {
                        return true;
                    }
                    fragment.issueMng.run(PurgeIssue.purgeIssue(args));
                    // False defers the end to the service's ISSUES_WERE_PURGED reply.
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean stopZoneChanging) {
                    // Runs on the main thread. A false result leaves the end to the
                    // ISSUES_WERE_PURGED case in handleMessage.
                    if (stopZoneChanging && fragment.listener != null) {
                        fragment.listener.onStopZoneChanging(true, null);
                    }
                }
            }.execute();
        }
    }

    /**
     * Implemented by the host activity to mark when a zone change starts and ends.
     * onStopZoneChanging gets false with a message when the download fails, and true with null
     * after a purge or when there was nothing to purge.
     */
    public interface SettingsFragmentListener {
        void onStartZoneChanging();

        void onStopZoneChanging(boolean success, String message);
    }

}
