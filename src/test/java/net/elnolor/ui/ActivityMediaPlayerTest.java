/*
 * Robolectric tests of the audio player screen against MediaPlayerService's media session. One
 * test feeds session events before the play list is built. The other downloads an issue with
 * audio, plays, pauses, resumes and skips its tracks, checks the listening times recorded, and
 * purges the issue. State is read through the activity's mediaController, the first active
 * notification, and the StatisticsService intents the app started. expect joins these into one
 * string and polls for it.
 */
package net.elnolor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ExpandableListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.elnolor.AppTest;
import net.elnolor.ShadowDeviceServices;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.IssueManagerServiceConnector;
import net.elnolor.replica.services.MediaPlayerService;
import net.elnolor.replica.services.StatisticsService;
import net.elnolor.replica.services.commands.PurgeIssue;
import net.elnolor.utils.DateHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMediaPlayerTest extends AppTest {
    private static final IssueKey ISSUE = new IssueKey("Gazette", DateHelpers.dateFromString("2024-05-01"));

    private ActivityMediaPlayer player;

    private Notification notification() {
        // Takes the first active notification, or returns null when none is active.
        StatusBarNotification[] shown = ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
        return shown.length == 0 ? null : shown[0].getNotification();
    }

    /** The session's state and track number, and the middle button of the notification. */
    private String shown() {
        MediaMetadataCompat metadata = player.mediaController.getMetadata();
        // Track 0 stands for no metadata. The middle action's icon tells the state: the pause
        // drawable means the player is playing.
        return "state " + player.mediaController.getPlaybackState().getState()
                + ", track " + (metadata == null ? 0 : metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER))
                + ", notification " + (notification() == null ? "none" : notification().actions[1].icon == R.drawable.pause ? "pause" : "play");
    }

    private static String src(Object mediaItem) {
        // The source path is carried in the media item's description extras under
        // MediaPlayerService.SRC.
        return ((MediaBrowserCompat.MediaItem) mediaItem).getDescription().getExtras().getString(MediaPlayerService.SRC);
    }

    /** The track of each listening time the player recorded, in order. */
    private List<String> listened() {
        List<String> tracks = new ArrayList<>();
        // Walks every service start recorded by the application shadow. The default of -1 skips
        // intents that carry no command.
        for (Intent started : shadowOf(app()).getAllStartedServices()) {
            if (started.getIntExtra(StatisticsService.COMMAND, -1) == StatisticsService.Command.PLAY_AUDIO) {
                tracks.add(started.getStringExtra(MediaPlayerService.SRC));
            }
        }
        return tracks;
    }

    /**
     * runUntil throws AssertionError on timeout. The catch turns that into an assertEquals, so a
     * failure reports both the expected and the actual string. It can also pass if the state
     * arrives just then.
     */
    private void expect(int state, int track, String button) throws Exception {
        String expected = "state " + state + ", track " + track + ", notification " + button;
        try {
            runUntil(() -> expected.equals(shown()), 20000);
        } catch (AssertionError e) {
            assertEquals(expected, shown());
        }
    }

    @Test
    public void aChunkOrTrackTheSessionReportsBeforeTheListIsBuiltIsTakenQuietly() throws Exception {
        List<Runnable> held = new ArrayList<>(); // the background work, the play list's build among it
        // Every AsyncTask is queued in held instead of run, so the play list is not built until
        // the test runs that work.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        player = Robolectric.buildActivity(ActivityMediaPlayer.class).setup().get();
        runUntil(() -> player.mediaController != null, 20000);
        // The session is read from the running service's private field, letting the test report
        // events as the service would.
        MediaSessionCompat session = ReflectionHelpers.getField(ShadowDeviceServices.running(MediaPlayerService.class), "mMediaSession");
        // A chunk completion, a track with media id "1", and a cleared track are sent before the
        // list exists. The test passes only if the activity takes them without throwing.
        session.sendSessionEvent(MediaPlayerService.SESSION_EVENT_DOWNLOAD_CHUNK_COMPLETE, new Bundle());
        session.setMetadata(new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "1").build());
        session.setMetadata(null);
        shadowOf(Looper.getMainLooper()).idle();

        // The override is removed before the held work runs. The index loop rereads size on each
        // pass, so any task added while the queue runs still runs.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (int i = 0; i < held.size(); i++) {
            held.get(i).run();
        }
        // With no issue downloaded, the built list is empty and shows the no-tracks label.
        runUntil(() -> player.findViewById(R.id.labelNoTracks).getVisibility() == View.VISIBLE, 20000);
        session.setMetadata(null); // and a cleared track once it is built
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDownloadedIssuesTracksPlayAndArePurgedWithIt() throws Exception {
        startServer().grantSubscription(USER_ID);
        // Setting the publication name and date in the app's preferences makes the main screen
        // download that issue. Its audio is then awaited for up to 120 s.
        app().getSharedPreferences("iReplica_prefs", Activity.MODE_PRIVATE).edit()
                .putString("PUBNAME", "Gazette").putString("PUBDATE", "2024-05-01").commit();
        Robolectric.buildActivity(ActivityMain.class).setup();
        runUntil(() -> IssueManagerService.hasAudio(app(), ISSUE), 120000);
        // The device decodes the tracks; Robolectric's player only needs to be told their length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // and to throw, as the device's does, when called in a state that does not allow the call.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));

        player = Robolectric.buildActivity(ActivityMediaPlayer.class).setup().get();
        final ExpandableListView list = (ExpandableListView) player.findViewById(R.id.expandableListView);
        runUntil(() -> list.getExpandableListAdapter() != null, 20000);
        // Two groups, with two tracks in group 1.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
        list.expandGroup(1);
        // With group 0 collapsed, the flat positions are group 0 at 0, group 1 at 1 and its first
        // track at 2. This click therefore plays track 1.
        list.performItemClick(null, 2, 0);
        expect(PlaybackStateCompat.STATE_PLAYING, 1, "pause");
        // Five seconds of playback give the pause a non-zero position and the listening time a
        // length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        player.findViewById(R.id.pause).performClick();
        expect(PlaybackStateCompat.STATE_PAUSED, 1, "play");
        // A tap on the paused track resumes it where it was paused.
        long pausedAt = player.mediaController.getPlaybackState().getPosition();
        list.performItemClick(null, 2, 0);
        expect(PlaybackStateCompat.STATE_PLAYING, 1, "pause");
        // The resume must continue from the exact position saved at the pause.
        assertEquals(pausedAt, player.mediaController.getPlaybackState().getPosition());
        player.findViewById(R.id.pause).performClick();
        expect(PlaybackStateCompat.STATE_PAUSED, 1, "play");
        // Next from the notification's button, which the app's media button receiver hands to the service.
        notification().actions[2].actionIntent.send();
        expect(PlaybackStateCompat.STATE_PLAYING, 2, "pause");
        player.findViewById(R.id.prev).performClick();
        expect(PlaybackStateCompat.STATE_PLAYING, 1, "pause");
        // Each listening time is recorded on the track left: track 1 at each pause, track 2 at prev.
        String first = src(list.getExpandableListAdapter().getChild(1, 0));
        Object second = list.getExpandableListAdapter().getChild(1, 1);
        // Three times are recorded: track 1 at each pause and track 2 at prev.
        runUntil(() -> listened().size() == 3, 10000);
        assertEquals(Arrays.asList(first, first, src(second)), listened());
        // Another controller (not the list, which stops first) picks track 2 while track 1 plays.
        // The player takes it, and the time is recorded on track 1.
        player.mediaController.getTransportControls().playFromMediaId(((MediaBrowserCompat.MediaItem) second).getMediaId(), null);
        expect(PlaybackStateCompat.STATE_PLAYING, 2, "pause");
        runUntil(() -> listened().size() == 4, 10000);
        // The fourth record, made when the other controller switched tracks, belongs to track 1.
        assertEquals(first, listened().get(3));

        // Purging the issue, as the issue list's delete does.
        ArrayList<Bundle> purge = new ArrayList<>();
        // The purge takes one bundle per issue, each carrying its key under ISSUE_KEY.
        purge.add(new Bundle());
        purge.get(0).putParcelable("ISSUE_KEY", ISSUE);
        // The Messenger wraps a handler on the test's looper to receive the service's replies.
        // register is called before run.
        IssueManagerServiceConnector issueMng = new IssueManagerServiceConnector(app(), new Intent(app(), IssueManagerService.class), 1, new Messenger(new Handler()));
        issueMng.register(app());
        issueMng.run(PurgeIssue.purgeIssue(purge));
        // Once the issue is purged, the list must empty and the issue must report no audio.
        runUntil(() -> player.findViewById(R.id.labelNoTracks).getVisibility() == View.VISIBLE, 30000);
        assertFalse(IssueManagerService.hasAudio(app(), ISSUE));
    }
}
