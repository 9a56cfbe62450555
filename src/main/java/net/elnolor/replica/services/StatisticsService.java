/*
 * Records statistics events off the main thread. The static write methods only build intents
 * tagged with a command code, and the caller passes each to startService. onHandleIntent reads the
 * command and issue key and forwards the values to StatisticsManager.
 */
package net.elnolor.replica.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.elnolor.replica.StatisticsManager;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.utils.U;

public class StatisticsService extends IntentService {

	public static final String DURATION_EVENT = "DURATION_EVENT";
	public static final String DURATION_TAG = "DURATION_TAG";

	public static final String COMMAND = "COMMAND";
	public static final String DURATION_PARAM = "DURATION_PARAM";
	public static final String ISSUE_KEY_PARAM = "ISSUE_KEY_PARAM";

	private static boolean debug = false;

	public interface Command {
        int SEND_TO_LOCALYTICS = 3;
		int ISSUE_DOWNLOAD = 1;
        int RECEIVE_DOWNLOAD = 2;
        int PLAY_AUDIO = 4;
	}

	StatisticsManager statMng;

	@Override 
	public void onCreate() {
		super.onCreate();
		statMng = StatisticsManager.getInstance(this);
        statMng.setLocalytics(getApplication());
	}

	public StatisticsService() {
		super("net.elnolor.replica.services.StatisticsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// PLAY_AUDIO reads its key from MediaPlayerService.ISSUE_KEY, as set by writePlayAudio's
		// bundle, not from ISSUE_KEY_PARAM.
		IssueKey issueKey = intent.getParcelableExtra(ISSUE_KEY_PARAM);
		// A missing command reads as -1 and matches no case.
		int command = intent.getIntExtra(COMMAND, -1);
		switch(command) {
		case Command.ISSUE_DOWNLOAD:
			// A missing duration counts as 0.
			statMng.issueDownload(issueKey, intent.getLongExtra(DURATION_PARAM, 0));
			break;

		case Command.RECEIVE_DOWNLOAD:
			statMng.receiveDownloadMsg(issueKey);
            break;

		case Command.SEND_TO_LOCALYTICS:
			String event = intent.getStringExtra(DURATION_EVENT);
			String tag = intent.getStringExtra(DURATION_TAG);
			statMng.sendToLocalytics(tag, U.jsonToMap(event));
			break;

        case Command.PLAY_AUDIO:
            issueKey = intent.getParcelableExtra(MediaPlayerService.ISSUE_KEY);
            String sectionName = intent.getStringExtra(MediaPlayerService.SECTION_NAME);
            // Page number and duration default to -1 when absent.
            int issPageNumb = intent.getIntExtra(MediaPlayerService.ISSUE_PAGE_NUMBER, -1);
            String storyId = intent.getStringExtra(MediaPlayerService.STORY_ID);
            String fileName = intent.getStringExtra(MediaPlayerService.SRC);
            long time = intent.getLongExtra(MediaPlayerService.DURATION, -1);
            // The track has been listened to: its event is complete, so it is closed, which stores it.
            statMng.closeEvent(statMng.playAudio(issueKey, sectionName, issPageNumb, storyId, fileName, time));
		}
	}

	/**
	 * Packs the issue key and duration for the ISSUE_DOWNLOAD case.
	 */
	public static Intent writeIssueDownload(Context context, IssueKey issueKey, long duration) {
        Intent intent = new Intent(context, StatisticsService.class);
        intent.putExtra(COMMAND, Command.ISSUE_DOWNLOAD);
        intent.putExtra(ISSUE_KEY_PARAM, issueKey);
        intent.putExtra(DURATION_PARAM, duration);
        return intent;
    }

	/**
	 * The bundle is expected to carry the MediaPlayerService keys that the PLAY_AUDIO case reads.
	 */
	public static Intent writePlayAudio(Context context, Bundle bundle) {
		Intent intent = new Intent(context, StatisticsService.class);
        intent.putExtras(bundle);
        // COMMAND is set after putExtras, so a COMMAND key in the bundle cannot replace
        // PLAY_AUDIO.
        intent.putExtra(COMMAND, Command.PLAY_AUDIO);
		return intent;
	}

	public static Intent writeReceiveDownload(Context context, IssueKey issueKey) {
		Intent intent = new Intent(context, StatisticsService.class);
		intent.putExtra(COMMAND, Command.RECEIVE_DOWNLOAD);
		intent.putExtra(ISSUE_KEY_PARAM, issueKey);
		return intent;
	}

	/**
	 * Only builds the intent, which the caller must start; the tag goes under DURATION_TAG and the
	 * message string under DURATION_EVENT.
	 */
	public static Intent sendToLocalytics(Context context, String tag, String message) {
		Intent intent = new Intent(context, StatisticsService.class);
		intent.putExtra(COMMAND, Command.SEND_TO_LOCALYTICS);
		intent.putExtra(DURATION_TAG, tag);
		intent.putExtra(DURATION_EVENT, message);
		return intent;
	}
}
