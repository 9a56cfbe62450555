/*
 * A media browser service that plays audio tracks downloaded for publication issues and exposes
 * them to browser clients as one flat playlist. onCreate starts a handler thread and creates the
 * MediaPlayer. It binds to IssueManagerService with a Messenger on that thread and starts
 * LoadMediaItems, which reads the audio table through the content resolver into a PlayList. The
 * media session is created on the handler thread and initialised on the main thread. Its callback
 * runs on the handler thread and drives the player, the notification, the foreground state, the
 * noisy receiver and the progress ticks. Download messages from the issue manager reload the
 * playlist or mark tracks ready, and each played interval is written through StatisticsService.
 */
package net.elnolor.replica.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateFormat;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.elnolor.replica.FileStructure;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.content.PublicationProvider;
import net.elnolor.replica.content.PublicationsDbHelper;
import net.elnolor.replica.content.db.PublicationContract;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.commands.AbstractCommand;
import net.elnolor.ui.ActivityMediaPlayer;
import net.elnolor.ui.R;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Several threads share the playList and mMediaSession fields: the main thread replaces playList
 * and initialises the session, and the handler thread runs the session callbacks and HandlerImpl
 * messages that read both.
 */
public class MediaPlayerService extends MediaBrowserServiceCompat {
  private final static boolean debug = false;

  private static Logger logger = LoggerFactory.getLogger(S.log.mediaPlayerService);

  /**
   * onStartCommand stores the start id in the purge command extras under this key, so the purge
   * reload can pass it to stopSelf once it finishes.
   */
  private static final String EXTRA_START_ID             = "net.elnolor.replica.services.START_ID";

  private static final int KEYCODE_MEDIA_PLAY            = 126;
  private static final int KEYCODE_MEDIA_PAUSE           = 127;

  /**
   * Delay in milliseconds between playback-position updates while a track plays and a client is
   * bound.
   */
  public  static final int MSG_BUILD_PROGRESS_DELAY      = 100;
  /**
   * The message code matched by the progress case in HandlerImpl; startCollectPlayBack queues it,
   * and each delivery queues the next one while the session still reports playing.
   */
  public  static final int MSG_BUILD_PROGRESS            = 123456;

  /**
   * Key of the IssueKey parcelable in the extras of the purge command.
   */
  public static final String EXTRA_ISSUE_KEY             = "net.elnolor.replica.services.ISSUE_KEY";

  /**
   * Used both as a service intent action and as the session command name; onStartCommand forwards
   * such intents to the session, whose onCommand does the work.
   */
  public static final String ACTION_PURGE                = "net.elnolor.replica.services.PURGE";

  /**
   * startForeground and notificationMng.notify share this id, so the play and pause states replace
   * one notification instead of adding a second.
   */
  protected static final int NOTIFICATION_ID             = 1;

  /**
   * Runs on handlerThread and receives the session callbacks, the Messenger replies from the issue
   * manager and the progress ticks.
   */
  protected HandlerImpl           handler;
  /**
   * Created in onCreate, so it posts to the thread that runs onCreate; AsyncTasks are started and
   * initMediaSession is called through it.
   */
  protected Handler               uiThread;
  protected FileStructure         fileStructure;

  /**
   * These keys name the extras each media item carries. READY is true when the track's file
   * existed at load time, or when its chunk has since completed; navigation only stops on ready
   * items.
   */
  public static final String READY                       = "READY";
  public static final String ISSUE_KEY                   = "ISSUE_KEY";
  public static final String STORY_ID                    = "STORY_ID";
  public static final String SRC                         = "SRC";
  public static final String LOGICAL_SECTION_NAME        = "LOGICAL_SECTION_NAME";
  public static final String SECTION_NAME                = "SECTION_NAME";
  public static final String ISSUE_PAGE_NUMBER           = "ISSUE_PAGE_NUMBER";
  public static final String CHUNK                       = "CHUNK";
  public static final String DURATION                    = "DURATION";

  /**
   * Sent to session clients when a completed page chunk made at least one track ready; the bundle
   * sent with it is empty.
   */
  public static final String SESSION_EVENT_DOWNLOAD_CHUNK_COMPLETE = "DOWNLOAD_CHUNK_COMPLETE";
  public static final String SESSION_EVENT_IDS                     = "SESSION_EVENT_IDS";

  protected HandlerThread         handlerThread;
  protected NotificationManager   notificationMng;
  protected AudioManager          audioManager;
  protected MediaSessionCompat    mMediaSession;
  protected MediaPlayer           mediaPlayer;
  /**
   * True between onBind or onRebind and onUnbind; it decides whether pausing leaves the foreground
   * and whether chunk completions and progress ticks are handled.
   */
  protected AtomicBoolean         isBound;
  /**
   * Caches the focus state, so requestAudioFocus calls AudioManager only while focus is not held.
   */
  protected AtomicBoolean         isAudioFocusRequestGranted;
  /**
   * One builder is reused for every playback state: setState overwrites the state and position,
   * while the actions set in initMediaSession carry over.
   */
  protected PlaybackStateCompat.Builder mStateBuilder;
  /**
   * Shared notification builder whose title and actions are changed in place before each build.
   */
  protected NotificationCompat.Builder  builder;
  protected ApplicationInfo             info;
  private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener;
  private IssueManagerServiceConnector    issueMng;

  /**
   * Setup order matters: the handler thread must exist before the Messenger and the session are
   * created on it, and the session is created on that thread before initMediaSession runs on the
   * main thread.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // LoadMediaItems uses this to resolve the paths of the audio and image files.
    fileStructure = FileStructure.getInstance(this);
    //
    handlerThread = new HandlerThread("MediaPlayerService callbacks");
    // The thread has to be started before getLooper can return its looper.
    handlerThread.start();
    handler = new HandlerImpl(handlerThread.getLooper());
    //
    isBound  = new AtomicBoolean(false);
    isAudioFocusRequestGranted = new AtomicBoolean(false);
    //
    notificationMng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    audioManager    = (AudioManager)        getSystemService(Context.AUDIO_SERVICE);
    mediaPlayer     = new MediaPlayer();
    // A partial wake lock keeps the CPU running while audio plays with the screen off; the
    // platform requires the WAKE_LOCK permission for it.
    mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
    // At the end of a track, playback advances through the transport controls, so onSkipToNext
    // does the whole switch (focus, metadata, notification and statistics). After the last ready
    // track nothing happens, and the player stays in the completed state.
    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        if (playList.hasNext()) {
          mMediaSession.getController().getTransportControls().skipToNext();
        }
      }
    });
    //
    noisyReceiver = new BecomingNoisyReceiver(new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    //
    issueMng = new  IssueManagerServiceConnector(this, new Intent(this, IssueManagerService.class), Context.BIND_AUTO_CREATE, new Messenger(handler));
    // The connector carries a Messenger wrapping handler, so messages from IssueManagerService
    // arrive in HandlerImpl.handleMessage on the handler thread; onDestroy calls cancel with the
    // same context.
    issueMng.register(this);
    //
    playList  = PlayList.createEmpty();
    info      = getApplicationInfo();
    //
    onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
      public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
          // The work is posted to handler so that clearing the flag and pausing run on the thread
          // that runs the session callbacks; focus gains fall into default and do not resume
          // playback.
          case AudioManager.AUDIOFOCUS_LOSS:
          case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
          case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            // any loss of focus pauses playback
            handler.post(new Runnable() {
              @Override
              public void run() {
                isAudioFocusRequestGranted.set(false);
                mMediaSession.getController().getTransportControls().pause();
              }
            });
            break;
          default:
            break;
        }
      }
    };
    //
    uiThread = new Handler();
    //
    handler.post(new Runnable() {
      @Override
      public void run() {

        // mMediaSession stays null until this runs, which is why onStartCommand and the noisy
        // receiver check it before use.
        mMediaSession = new MediaSessionCompat(MediaPlayerService.this, "MediaPlayerService");

        // initMediaSession must wait until the session exists, so it is posted only after the
        // constructor returns.
        uiThread.post(new Runnable() {
          @Override
          public void run() {
            initMediaSession();
          }
        });
      }
    });
    //
    new LoadMediaItems() {
      @Override
      protected void onPostExecute(PlayList result) {
        // super installs the loaded list into playList first; a browse request that onLoadChildren
        // detached while the list was empty is then answered with the items and cleared, so it is
        // not answered twice.
        super.onPostExecute(result);
        if (asyncResult != null) {
          asyncResult.sendResult(result.getMediaItems());
          asyncResult = null;
        }
      }
    }.execute();
 }

  /**
   * Must run after mMediaSession is created. The callback is registered with handler, so every
   * transport control, including those sent from this service, runs on the handler thread.
   */
  public void initMediaSession() {
    //
    mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS|MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    //
    mStateBuilder = new PlaybackStateCompat.Builder().setActions(
        PlaybackStateCompat.ACTION_PLAY_PAUSE
     |  PlaybackStateCompat.ACTION_STOP
     |  PlaybackStateCompat.ACTION_SKIP_TO_NEXT
     |  PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
    );

    // The first published state carries only the supported actions; no state or position has been
    // set yet.
    mMediaSession.setPlaybackState(mStateBuilder.build());
    //
    ApplicationInfo info = getApplicationInfo();
    //
    builder = new NotificationCompat.Builder(this);
    // Tapping the notification opens ActivityMediaPlayer, and dismissing it sends a stop media
    // key. buildMediaButtonPendingIntent returns null when no single media button receiver is
    // found, and the delete intent is then null.
    builder.setSmallIcon(info.icon)
             .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, ActivityMediaPlayer.class), 0))
             .setDeleteIntent(MediaPlayerService.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))
             .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

    //
    mMediaSession.setCallback(new MediaSessionCompat.Callback() {
      // Wall-clock milliseconds at which the current track started playing, or 0 while no interval
      // is open; each interval is written through logPlayAudio when it closes.
      long mils = 0;
      @Override
      public void onSeekTo(long pos) {
        logger.debug("onSeekTo");
        // MediaPlayer.seekTo takes an int in milliseconds, so the long position is narrowed.
        mediaPlayer.seekTo((int) pos);
      }

      @Override
      public void onPlay() {
        logger.debug("onPlay");
        // Without audio focus the play request is ignored, and the state, player and notification
        // stay as they were.
        if (!requestAudioFocus()) {
          return;
        }

        // The reported position is the player's current one, so a resume after a pause shows the
        // point where playback stopped.
        mMediaSession.setPlaybackState(mStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, mediaPlayer.getCurrentPosition(), 0).build());
        mMediaSession.setActive(true);
        // onPlay loads no source; it resumes whatever the player already holds from a skip or
        // play-from-id call.
        mediaPlayer.start();
        //
        startForeground(NOTIFICATION_ID, buildStatePlay(MediaPlayerService.this, builder).build());
        // receive events when headphones are plugged out
        noisyReceiver.register();
        //
        handler.startCollectPlayBack();
        //
        mils  = new Date().getTime();
      }

      @Override
      public void onPause() {
        logger.debug("onPause");
        // The paused state records the current position, so a later onPlay continues from it.
        mMediaSession.setPlaybackState(mStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED,mediaPlayer.getCurrentPosition(), 0).build());
        mMediaSession.setActive(false);

        mediaPlayer.pause();
        // stopForeground(true) removes the notification only when no client is bound; the notify
        // call below posts the paused notification again either way.
        if (!isBound.get()) {
          stopForeground(true);
        }

        // The middle action of the paused notification shows the play icon and still sends
        // PLAY_PAUSE.
        notificationMng.notify(NOTIFICATION_ID, buildStatePause(MediaPlayerService.this, builder).build());
        //
        handler.stopCollectPlayBack();
        // stop receiving events when headphones are plugged out
        noisyReceiver.unRegister();

        // This closes the open interval for the current track: a play at 5 000 ms and a pause at
        // 35 000 ms log 30 000.
        if (mils != 0) {
          MediaBrowserCompat.MediaItem audio = playList.get();
          logPlayAudio(audio.getDescription().getExtras(), new Date().getTime() - mils);
          mils = 0;
        }
      }

      // After stopPlaying, the service leaves the foreground, removing the notification, and asks
      // to stop itself; on the platform a started service that clients are still bound to keeps
      // running until they unbind.
      @Override
      public void onStop() {
        logger.debug("onStop");
        stopPlaying();
        stopForeground(true);
        stopService(new Intent(MediaPlayerService.this, MediaPlayerService.class));
      }

      // onStop and the purge command share this teardown. It publishes STOPPED at position 0,
      // returns the player to idle, logs any open interval, stops the progress ticks and the noisy
      // receiver, and gives up focus.
      public void stopPlaying() {
        mMediaSession.setPlaybackState(mStateBuilder.setState(PlaybackStateCompat.STATE_STOPPED,0, 0).build());
        mMediaSession.setActive(false);
        //
        mediaPlayer.stop();
        // reset returns the player to the idle state, which setDataSource needs for the next
        // track.
        mediaPlayer.reset();
        //
        if (mils != 0) {
          MediaBrowserCompat.MediaItem audio = playList.get();
          logPlayAudio(audio.getDescription().getExtras(), new Date().getTime() - mils);
          mils = 0;
        }

        handler.stopCollectPlayBack();
        //
        noisyReceiver.unRegister();
        // Focus is given back; the next play asks for it again.
        audioManager.abandonAudioFocus(onAudioFocusChangeListener);
        isAudioFocusRequestGranted.set(false);
      }

      // Moves to the next ready track, skipping any that are not ready, and starts it from its
      // beginning.
      @Override
      public void onSkipToNext() {
        logger.debug("onSkipToNext");
        // When no later track is ready, the call does nothing and the current track keeps playing.
        if (playList.isEmpty() || !playList.hasNext()) {
          return ;
        }

        if (!requestAudioFocus()) {
          return;
        }

        try {
          // The track being left is captured before next moves the index, so the statistics entry
          // below is credited to it.
          final MediaBrowserCompat.MediaItem played = playList.get();
          final MediaBrowserCompat.MediaItem audio = playList.next();
          MediaDescriptionCompat description = audio.getDescription();
          logger.debug("play id={}", description.getMediaUri());
          //
          mediaPlayer.stop();
          mediaPlayer.reset();
          mediaPlayer.setDataSource(MediaPlayerService.this, description.getMediaUri());
          // prepare is synchronous and blocks the handler thread until the file is ready. An
          // IOException from setDataSource or prepare skips the rest of this block, and by then
          // the playlist index already points at the new track.
          mediaPlayer.prepare();
          mediaPlayer.start();
          // Media ids are built with Long.toString from the row _id in visit, so parsing them back
          // gives the queue item id.
          mMediaSession.setPlaybackState(
              mStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
                  mediaPlayer.getCurrentPosition(),
                  0)
                  .setActiveQueueItemId(Long.parseLong(audio.getMediaId())).build());

          // The track number is 1-based, so index 2 of 10 items shows as track 3. The track count
          // includes items that are not yet ready.
          mMediaSession.setMetadata(new MediaMetadataCompat.Builder()
              .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, uriToString(audio.getDescription().getIconUri())) // Used by remote control client
              .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, audio.getMediaId())
              .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, description.getTitle())
              .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaPlayer.getDuration())
              .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, playList.getSize())
              .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, playList.getIndex() + 1)
              .build());



          mMediaSession.setActive(true);

          // buildTitle replaces the notification text with the issue date, section and track
          // title.
          builder = buildTitle(MediaPlayerService.this, audio, builder);

          // startForeground posts the notification again, now with the pause icon, and keeps the
          // service in the foreground while it plays.
          startForeground(NOTIFICATION_ID, buildStatePlay(MediaPlayerService.this, builder).build());

          handler.startCollectPlayBack();
          noisyReceiver.register();
          //
          if (mils != 0) {
            logPlayAudio(played.getDescription().getExtras(), new Date().getTime() - mils);
          }
          // Elapsed time since the previous start is logged, on the track played until now,
          // before the timer restarts. For example, a start at 10 000 ms and a skip at 70 000 ms
          // log 60 000.
          mils  = new Date().getTime();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      // The same sequence as onSkipToNext, but it searches backwards for the nearest earlier ready
      // track.
      @Override
      public void onSkipToPrevious() {
        logger.debug("onSkipToPrevious");
        if (playList.isEmpty() || !playList.hasPrevious()) {
          return ;
        }

        if (!requestAudioFocus()) {
          return;
        }

        try {
          // As with skip-next, the track being left is captured before previous moves the index.
          final MediaBrowserCompat.MediaItem played = playList.get();
          final MediaBrowserCompat.MediaItem audio = playList.previous();
          MediaDescriptionCompat description = audio.getDescription();
          logger.debug("play id={}", description.getMediaUri());
          //
          mediaPlayer.stop();
          mediaPlayer.reset();
          mediaPlayer.setDataSource(MediaPlayerService.this, description.getMediaUri());
          mediaPlayer.prepare();
          mediaPlayer.start();
          mMediaSession.setPlaybackState(
              mStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
                  mediaPlayer.getCurrentPosition(),
                  0)
                  .setActiveQueueItemId(Long.parseLong(audio.getMediaId())).build());

          mMediaSession.setMetadata(new MediaMetadataCompat.Builder()
              .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, uriToString(audio.getDescription().getIconUri())) // Used by remote control client
              .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, audio.getMediaId())
              .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, description.getTitle())
              .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaPlayer.getDuration())
              .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, playList.getSize())
              .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, playList.getIndex() + 1)
              .build());

          mMediaSession.setActive(true);

          builder = buildTitle(MediaPlayerService.this, audio, builder);

          startForeground(NOTIFICATION_ID, buildStatePlay(MediaPlayerService.this, builder).build());

          handler.startCollectPlayBack();
          noisyReceiver.register();
          //
          if (mils != 0) {
            logPlayAudio(played.getDescription().getExtras(), new Date().getTime() - mils);
          }
          mils  = new Date().getTime();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onPlayFromMediaId(String mediaId, Bundle extras) {
        logger.debug("onPlayFromMediaId {}", mediaId);
        //
        final MediaBrowserCompat.MediaItem played = playList.isEmpty() ? null : playList.get();
        // setCurrent fails for an unknown id or a track that is not ready; the index is then left
        // unchanged and nothing plays.
        if (playList.isEmpty() || !playList.setCurrent(mediaId)) {
          return ;
        }

        if (!requestAudioFocus()) {
          return;

        }

        try {
          final MediaBrowserCompat.MediaItem audio = playList.get();
          MediaDescriptionCompat extrasCompat= audio.getDescription();
          // The title set here is overwritten by buildTitle further down.
          builder.setContentTitle(extrasCompat.getTitle());
          // The player is reset first, as on the skip paths: setDataSource needs an idle player.
          logger.debug("play id={}", audio.getDescription().getMediaUri());
          //
          mediaPlayer.reset();
          mediaPlayer.setDataSource(MediaPlayerService.this, audio.getDescription().getMediaUri());

          mediaPlayer.prepare();
          mediaPlayer.start();
          final double duration = mediaPlayer.getDuration();
          mMediaSession.setPlaybackState(
              mStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
                                     mediaPlayer.getCurrentPosition(),
                                     0)
                  .setActiveQueueItemId(Long.parseLong(audio.getMediaId())).build());

          mMediaSession.setMetadata(new MediaMetadataCompat.Builder()
              .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, uriToString(audio.getDescription().getIconUri())) // Used by remote control client
              .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, audio.getMediaId())
              .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, extrasCompat.getTitle())
              .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaPlayer.getDuration())
              .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, playList.getSize())
              .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, playList.getIndex() + 1)
              .build());

          mMediaSession.setActive(true);

          // startService puts the service in the started state, so it survives clients unbinding;
          // onStop's stopService ends that state.
          startService(new Intent(MediaPlayerService.this, MediaPlayerService.class));

          builder = buildTitle(MediaPlayerService.this, audio, builder);

          startForeground(NOTIFICATION_ID, buildStatePlay(MediaPlayerService.this, builder).build());

          handler.startCollectPlayBack();

          noisyReceiver.register();
          //
          if (mils != 0) {
            // If a track was playing, its interval is credited to the track captured before the
            // switch.
            logPlayAudio(played.getDescription().getExtras(), new Date().getTime() - mils);
          }
          mils  = new Date().getTime();
        } catch (IOException e) {
          // A prepare failure is logged, and the playlist index stays on the requested track.
          logger.warn("", e);
        }
      }

      @Override
      public void onCommand(String command, final Bundle extras, ResultReceiver cb) {
        // Without the app's class loader, the IssueKey parcelable in the extras could not be
        // unmarshalled.
        extras.setClassLoader(IssueKey.class.getClassLoader());

        if (ACTION_PURGE.equals(command)) {
          //
          if (mediaPlayer.isPlaying()) {
            stopPlaying();
            stopForeground(true);
          }
          //
          final IssueKey key  = extras.getParcelable(EXTRA_ISSUE_KEY);
          // delete
          if (key != null) {
            // A purge without an issue key does nothing after stopping playback. With a key, the
            // reload task is started from the main thread.
            uiThread.post(new Runnable() {
              @Override
              public void run() {
                new LoadMediaItems() {
                  @Override
                  protected PlayList doInBackground(Void... params) {
                    // The audio files are deleted before the table is read again, so the reloaded
                    // list reflects the deletion.
                    logger.debug("delete {} tracks {}", key, IssueManagerService.deleteAudio(MediaPlayerService.this, key));
                    return super.doInBackground(params);
                  }

                  @Override
                  protected void onPostExecute(PlayList result) {
                    super.onPostExecute(result);
                    // Subscribed browser clients are told the playlist changed and will ask
                    // onLoadChildren again.
                    notifyChildrenChanged(PLAYLIST);
                    // The start id comes from onStartCommand. Per the platform, stopSelf with an
                    // id stops the service only if no later start request has arrived.
                    stopSelf(extras.getInt(EXTRA_START_ID));
                  }
                }.execute();
              }
            });
          }
        }
      }
    }, handler);
    //
    Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
    // Media button intents are addressed to this service, so onStartCommand receives them and
    // passes them to MediaButtonReceiver.handleIntent.
    mediaButtonIntent.setClass(this, MediaPlayerService.class);
    PendingIntent mbrIntent = PendingIntent.getService(this, 0, mediaButtonIntent, 0);
    // The session token is published after the session is fully configured, so clients that
    // connect see the callback and flags.
    mMediaSession.setMediaButtonReceiver(mbrIntent);
    //
    setSessionToken(mMediaSession.getSessionToken());
  }

  /**
   * Icon URIs are optional, so a null URI gives null metadata.
   */
  private static String uriToString(Uri value) {
    return value == null ? null : value.toString();
  }

  /**
   * The duration is written into the item's own extras bundle, which the playlist item also holds,
   * before StatisticsService receives it.
   */
  private void logPlayAudio(Bundle bundle, long mils) {
    bundle.putLong(DURATION, mils);
    startService(StatisticsService.writePlayAudio(this, bundle));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    logger.debug("onStartCommand");
    //
    KeyEvent keyEvent = MediaButtonReceiver.handleIntent(mMediaSession, intent);
    // Intents that carry a media key are handled by the session. A remaining PURGE intent is sent
    // as a session command with its start id, so the deletion runs in onCommand on the handler
    // thread.
    if (keyEvent == null && intent != null && ACTION_PURGE.equals(intent.getAction()) && mMediaSession != null) {
        Bundle extras = intent.getExtras();
        extras.putInt(EXTRA_START_ID, startId);
        mMediaSession.getController().sendCommand(intent.getAction(), extras, new ResultReceiver(handler));
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Nullable
  @Override
  public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
    // Every client gets the same root, whatever its package or uid.
    return new BrowserRoot(ROOT, null);
  }

  /**
   * Opaque ids compared only by equality. ROOT is what onGetRoot returns; PLAYLIST is the only
   * parent onLoadChildren answers with items, and the one passed to notifyChildrenChanged.
   */
  protected static final String ROOT     = "20a30e81-6b47-4ed5-a284-3ecfc7cedc73";
  protected static final String PLAYLIST = "60bbfbae-4ddc-4ef2-802e-b49419b23195";

  /**
   * A browse result detached while the playlist was empty. Whichever onPostExecute first sees it
   * answers it and sets it back to null.
   */
  protected MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> asyncResult;

  @Override
  public void onLoadChildren(String parentMediaId, Result<List<MediaBrowserCompat.MediaItem>> result) {
    logger.debug("onLoadChildren");
    //Browsing not allowed
    if  (parentMediaId == null || !PLAYLIST.equals(parentMediaId)) {
      // Any other parent, including ROOT itself, gets a null result, so clients must subscribe to
      // PLAYLIST directly.
      result.sendResult(null);
    } else {
      // we didn't load medias yet
      if (playList.isEmpty()) {
        // detach lets the result be sent later. Either this empty task's onPostExecute or a
        // LoadMediaItems onPostExecute answers it, whichever runs first; the other finds null.
        result.detach();
        asyncResult = result;
        // we have to wait ;()
        new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params) {
            return null;
          }

          @Override
          protected void onPostExecute(Void aVoid) {
            // If this runs first, it sends whatever playList holds at that moment, which may still
            // be empty.
            if (asyncResult != null) {
              asyncResult.sendResult(playList.getMediaItems());
              asyncResult = null;
            }
          }
        }.execute();
      } else {
        // A loaded list is answered at once with the playlist's own item list.
        result.sendResult(playList.getMediaItems());
      }
    }
  }

  @Override
  public void onDestroy() {
    // release frees the player's native resources; the player cannot be used afterwards.
    if (mediaPlayer != null) {
      mediaPlayer.release();
    }
    noisyReceiver.unRegister();
    audioManager.abandonAudioFocus(onAudioFocusChangeListener);
    if (mMediaSession != null) {
      mMediaSession.release();
    }

    // quit stops the handler thread's looper, so messages still queued on it, such as progress
    // ticks, are dropped.
    handlerThread.quit();

    issueMng.cancel(this);

    logger.debug("onDestroy");
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Marks a client as bound before the base class returns its binder.
    isBound.set(true);
    return super.onBind(intent);
  }

  /**
   * Called when a client has already bound to the service with bindService(Intent, ServiceConnection, int)
   * and now wants to use the interface of the same service. Note that this method is called
   * instead of onBind(Intent service)
   */
  @Override
  public void onRebind(Intent intent) {
    isBound.set(true);
    // Progress ticks stop rescheduling while unbound, so they are restarted here when a client
    // returns during playback.
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (mediaPlayer.isPlaying()) {
          handler.startCollectPlayBack();
        }
      }
    });
    super.onRebind(intent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // The flag is cleared before posting, so any progress tick already queued stops rescheduling.
    isBound.set(false);
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Only an inactive session (paused or stopped) leaves the foreground. A titled
        // notification is then posted again as dismissible and not ongoing.
        if (!mMediaSession.isActive()) {
          stopForeground(true);
          if (builder.mContentTitle != null) {
            notificationMng.notify(NOTIFICATION_ID,  builder.setAutoCancel(true).setOngoing(false).build());
          }
        }
      }
    });
    // Returning true makes the platform call onRebind, not onBind, when a client binds again.
    return true;
  }

  /**
   * Returns the instance of the media button receiver component or `null` if no unique one can be found.
   */
  static ComponentName getMediaButtonReceiverComponent(Context context) {
    // Only receivers in this app's own package are queried. Exactly one match gives its component;
    // none gives null without a warning, and more than one gives null with a warning.
    Intent queryIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
    queryIntent.setPackage(context.getPackageName());
    PackageManager packageManager = context.getPackageManager();
    List<ResolveInfo> resolveInfos = packageManager.queryBroadcastReceivers(queryIntent, 0);
    if (resolveInfos.size() == 1) {
      ResolveInfo resolveInfo = resolveInfos.get(0);
      return new ComponentName(
          resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
    } else if (resolveInfos.size() > 1) {
      logger.warn("More than one BroadcastReceiver that handles "
          + Intent.ACTION_MEDIA_BUTTON + " was found, returning null.");
    }
    return null;
  }

  /**
   * Returns null when no single receiver was found, and callers pass that null on to notification
   * actions.
   */
  public static PendingIntent buildMediaButtonPendingIntent(Context context, long action) {
    PendingIntent pi = null;
    ComponentName mbrComponent = getMediaButtonReceiverComponent(context);
    if (mbrComponent == null) {
      logger.warn("A unique media button receiver could not be found in the given context, so couldn't build a pending intent.");
    } else {
      pi = buildMediaButtonPendingIntent(context, mbrComponent, action);
    }
    return pi;
  }

  /**
   * Builds a broadcast pending intent carrying the media key event for the given action.
   */
  private static PendingIntent buildMediaButtonPendingIntent(Context context, ComponentName componentName, long action) {
    if (componentName == null) {
      logger.warn("The component name of media button receiver should be provided.");
      return null;
    }
    int keyCode = toKeyCode(action);
    if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
      logger.warn("Cannot build a media button pending intent with the given action: " + action);
      return null;
    }
    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
    intent.setComponent(componentName);
    intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    // The key code is the request code, so intents for different actions stay separate
    // PendingIntents and are not merged into one.
    return PendingIntent.getBroadcast(context, keyCode, intent, 0);
  }

  /**
   * Maps exactly one action flag to a media key code, for example ACTION_SKIP_TO_NEXT to
   * KEYCODE_MEDIA_NEXT. Combined flags or any other value give KEYCODE_UNKNOWN.
   */
  public static int toKeyCode(long action) {
    int keyCode = KeyEvent.KEYCODE_UNKNOWN;
    if (action == PlaybackStateCompat.ACTION_PLAY) {
      keyCode = KeyEvent.KEYCODE_MEDIA_PLAY;
    } else if (action == PlaybackStateCompat.ACTION_PAUSE) {
      keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
    } else if (action == PlaybackStateCompat.ACTION_SKIP_TO_NEXT) {
      keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
    } else if (action == PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) {
      keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
    } else if (action == PlaybackStateCompat.ACTION_STOP) {
      keyCode = KeyEvent.KEYCODE_MEDIA_STOP;
    } else if (action == PlaybackStateCompat.ACTION_FAST_FORWARD) {
      keyCode = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
    } else if (action == PlaybackStateCompat.ACTION_REWIND) {
      keyCode = KeyEvent.KEYCODE_MEDIA_REWIND;
    } else if (action == PlaybackStateCompat.ACTION_PLAY_PAUSE) {
      keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
    }
    return keyCode;
  }

  /**
   * Focus is requested only when not already held. The flag is cleared by the focus listener on
   * any loss, and when playback stops, so the next play asks again. It returns false while another app holds focus, and the
   * callers then do nothing.
   */
  public boolean requestAudioFocus() {
    if (!isAudioFocusRequestGranted.get()) {
      // Request audio focus for playback
      int result = audioManager.requestAudioFocus(onAudioFocusChangeListener,
          // Use the music stream.
          AudioManager.STREAM_MUSIC,
          // Request permanent focus.
          AudioManager.AUDIOFOCUS_GAIN);

      // Any result other than granted counts as not held, so the next call asks again.
      if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        isAudioFocusRequestGranted.set(true);
      } else {
        isAudioFocusRequestGranted.set(false);
      }
    }
    return isAudioFocusRequestGranted.get();
  }

  /**
   * Old actions are cleared before the three current ones are added. The middle button sends
   * PLAY_PAUSE, so the session toggles, and this state shows the pause icon.
   */
  public static NotificationCompat.Builder buildStatePlay(Context context, NotificationCompat.Builder builder) {
    builder.mActions.clear();
    builder.addAction(new NotificationCompat.Action(R.drawable.previoustrack, null, buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)))
        .addAction(new NotificationCompat.Action(R.drawable.pause, null, buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE)))
        .addAction(new NotificationCompat.Action(R.drawable.nexttrack, null, buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
    return builder;
  }

  /**
   * The same three actions as the playing state, but with the play icon on the middle button.
   */
  public static NotificationCompat.Builder buildStatePause(Context context, NotificationCompat.Builder builder) {
    builder.mActions.clear();
    builder.addAction(new NotificationCompat.Action(R.drawable.previoustrack, null, buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)))
        .addAction(new NotificationCompat.Action(R.drawable.play, null, buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE)))
        .addAction(new NotificationCompat.Action(R.drawable.nexttrack, null, buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
    return builder;
  }


  /**
   * Replaced as a whole by LoadMediaItems.onPostExecute on the main thread, and read by session
   * callbacks and HandlerImpl on the handler thread.
   */
  protected PlayList   playList;

  /**
   * An ordered list of items with a cursor, an id index and a chunk index. Navigation and
   * setCurrent only land on items whose extras hold READY true; items without extras are passed
   * over.
   */
  static class PlayList {

    /**
     * Starting from empty collections lets a new playlist report isEmpty as true without any null
     * checks.
     */
    protected List<MediaBrowserCompat.MediaItem>  mediaItems = Collections.emptyList();
    protected Map<String, MediaBrowserCompat.MediaItem>       indexById = Collections.emptyMap();
    protected Map<ChunkKey, Collection<MediaBrowserCompat.MediaItem>> indexByChunk = Collections.emptyMap();
    /**
     * Position of the current item; it starts at 0 and is only meaningful while the list is not
     * empty.
     */
    int index;

    protected PlayList() {

    }

    public boolean isEmpty() {
      return mediaItems.isEmpty();
    }

    public List<MediaBrowserCompat.MediaItem> getMediaItems() {
      return mediaItems;
    }

    /**
     * The first item with the id decides the result. With ids [5, 7] and 7 ready, setCurrent("7")
     * sets the index to 1; if that item has no extras the result is false, and if it is not ready
     * the scan goes on to any later item with the same id.
     */
    public boolean setCurrent(String id) {
      for(int i = 0; i < mediaItems.size(); i++) {
        MediaBrowserCompat.MediaItem item = mediaItems.get(i);
        if (!item.getMediaId().equals(id)) {
          continue;
        }
        final Bundle bundle = item.getDescription().getExtras();
        if (bundle == null) {
          return false;
        }
        // The index moves only on success, so a failed call leaves the current track unchanged.
        if (bundle.getBoolean(READY, false)) {
          index = i;
          return true;
        }
      }

      return false;
    }

    /**
     * The list must not be empty, because the get call throws on an empty list; callers check
     * isEmpty first.
     */
    public MediaBrowserCompat.MediaItem get() {
      return mediaItems.get(index);
    }

    public int getIndex() {
      return index;
    }

    public int getSize() {
      return mediaItems.size();
    }

    /**
     * Looks for any ready item after the cursor. For [A ready, B not ready, C ready], index 0
     * gives true through C, and index 2 gives false.
     */
    public boolean hasNext() {
      boolean has = index + 1 < mediaItems.size();
      if (!has) {
        return has;
      }

      for(int i = index + 1; i < mediaItems.size(); i++) {
        MediaBrowserCompat.MediaItem item = mediaItems.get(i);
        final Bundle bundle = item.getDescription().getExtras();
        if (bundle == null) {
          continue;
        }
        if (bundle.getBoolean(READY, false)) {
          return true;
        }
      }

      return false;
    }

    public boolean hasPrevious() {
      if (mediaItems.size() <= 0) {
        return false;
      }

      // At index 0 there is nothing before the cursor, so the result is false without a scan.
      boolean has = index - 1 >= 0;
      if (!has) {
        return has;
      }

      for(int i = index - 1; i >= 0; i-- ) {
        MediaBrowserCompat.MediaItem item = mediaItems.get(i);
        final Bundle bundle = item.getDescription().getExtras();
        if (bundle == null) {
          continue;
        }
        if (bundle.getBoolean(READY, false)) {
          return true;
        }
      }

      return false;
    }

    /**
     * Scans backwards and moves the index to the nearest ready item. If none is ready, it returns
     * null and the index stays where it was.
     */
    public MediaBrowserCompat.MediaItem previous() {
      MediaBrowserCompat.MediaItem item = null;
      for(int i = index - 1; i >= 0; i-- ) {
        item = mediaItems.get(i);
        final Bundle bundle = item.getDescription().getExtras();
        if (bundle != null && bundle.getBoolean(READY, false)) {
          index = i;
          break;
        }
        item = null;
      }
      return item;
    }

    /**
     * The forward mirror of previous: the nearest later ready item, or null with the index
     * unchanged.
     */
    public MediaBrowserCompat.MediaItem next() {
      MediaBrowserCompat.MediaItem item = null;
      for(int i = index + 1; i < mediaItems.size(); i++) {
        item = mediaItems.get(i);
        final Bundle bundle = item.getDescription().getExtras();
        if (bundle != null && bundle.getBoolean(READY, false)) {
          index = i;
          break;
        }
        item = null;
      }
      return item;
    }

    public static PlayList createEmpty() {
      return new PlayList();
    }

    /**
     * The given collections are stored as they are, and the index starts at 0.
     */
    public static PlayList create(List<MediaBrowserCompat.MediaItem> mediaItems, Map<String, MediaBrowserCompat.MediaItem> indexById, Map<ChunkKey, Collection<MediaBrowserCompat.MediaItem>> chunkToId) {
      PlayList playList = new PlayList();
      //
      playList.mediaItems = mediaItems;
      playList.indexById  = indexById;
      playList.indexByChunk = chunkToId;
      //
      return playList;
    }

    /**
     * Called on the current list with a freshly loaded one, and keeps the current track by id when
     * it is still ready there. If track 42 sits at index 3 now and at index 1 in the new list, the
     * result points at 1; if it is not found, or is not ready, the index is 0.
     */
    public PlayList createNew(PlayList oldOne) {
      PlayList playList;
      if (isEmpty()) {
        playList = PlayList.createEmpty();
        playList.mediaItems = oldOne.mediaItems;
        playList.indexById  = oldOne.indexById;
        playList.indexByChunk = oldOne.indexByChunk;
      } else {
        MediaBrowserCompat.MediaItem item = mediaItems.get(index);
        playList = PlayList.createEmpty();
        playList.mediaItems = oldOne.mediaItems;
        playList.indexById  = oldOne.indexById;
        playList.indexByChunk = oldOne.indexByChunk;
        // The index is set to 0 explicitly when the match fails, matching a newly created list.
        if (!playList.setCurrent(item.getMediaId())) {
          playList.index = 0;
        }
      }
      return playList;
    }

    /**
     * Marks every item of the chunk as ready and returns their ids, including items that were
     * ready already. An unknown chunk gives an empty list.
     */
    public Collection<String> makeReady(ChunkKey chunkKey) {
      Collection<MediaBrowserCompat.MediaItem> items = indexByChunk.get(chunkKey);
      if (items == null) {
        return Collections.emptyList();
      }
      final Collection<String> ids = new ArrayList<>();
      for (MediaBrowserCompat.MediaItem mediaItem : items) {
        Bundle bundle = mediaItem.getDescription().getExtras();
        if (bundle == null) {
          continue;
        }
        // The flag is written into the items' own extras, so navigation sees the change at once.
        bundle.putBoolean(READY, true);
        ids.add(mediaItem.getMediaId());
      }
      return ids;
    }

  }

  /**
   * Expects extras with an ISSUE_KEY, which visit always stores. The title is the issue date in
   * "MMMM dd, yyyy" form.
   */
  private NotificationCompat.Builder buildTitle(MediaPlayerService context, MediaBrowserCompat.MediaItem audio, NotificationCompat.Builder builder) {
    final Bundle bundle = audio.getDescription().getExtras();
    final IssueKey key  = bundle.getParcelable(ISSUE_KEY);
    // Above SDK 15 the section goes in the content text and the track title in the subtext; on
    // older SDKs the track title takes the content text.
    if (Build.VERSION.SDK_INT > 15) {
      builder.setContentTitle(DateFormat.format("MMMM dd, yyyy", key.getIssDate()).toString())
             .setContentText(bundle.getString(LOGICAL_SECTION_NAME))
             .setSubText(audio.getDescription().getTitle());
    } else {
      builder.setContentTitle(DateFormat.format("MMMM dd, yyyy", key.getIssDate()).toString())
             .setContentText(audio.getDescription().getTitle());
    }
    return builder;
  }


  /**
   * Registered while audio plays and unregistered on pause, stop and destroy.
   */
  private BecomingNoisyReceiver       noisyReceiver;

  /**
   * Helper class for listening for when headphones are unplugged.
   */
  class BecomingNoisyReceiver extends BroadcastReceiver {

    private IntentFilter intentFilter;
    /**
     * Guards against registering twice, and against unregisterReceiver on a receiver that is not
     * registered, which the platform rejects with an IllegalArgumentException.
     */
    private boolean registered;

    public BecomingNoisyReceiver(IntentFilter intentFilter) {
      this.intentFilter = intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // Pausing goes through the transport controls, so onPause does the full pause, including the
      // statistics entry.
      if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && mMediaSession != null) {
        MediaControllerCompat controller = mMediaSession.getController();
        if (controller != null) {
          MediaControllerCompat.TransportControls controls = controller.getTransportControls();
          if (controls != null) {
            mMediaSession.getController().getTransportControls().pause();
          }
        }
      }
    }

    /**
     * Register to receive the becoming noisy intent
     */
    public void register() {
      if (!registered) {
        registerReceiver(this, intentFilter);
        registered = true;
      }
    }

    /**
     * Unregister the noisy receiver
     */
    public void unRegister() {
      if (registered) {
        unregisterReceiver(this);
        registered = false;
      }
    }
  }

  /**
   * Runs on handlerThread. It handles issue and chunk download messages from IssueManagerService,
   * and the self-scheduled progress ticks.
   */
  public class HandlerImpl extends Handler {

    public HandlerImpl(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      final Bundle bundle = msg.getData();
      switch (msg.what) {
        // An issue with audio triggers a full reload on the main thread, followed by a
        // playlist-changed notice to browser clients.
        case DownloaderMessage.DOWNLOAD_ISSUE:
          // audio download status
          bundle.setClassLoader(IssueKey.class.getClassLoader());
          final IssueKey key  = bundle.getParcelable(AbstractCommand.ISSUE_KEY);
          // Issues without audio leave the playlist as it is.
          if (PublicationsDbHelper.hasAudio(MediaPlayerService.this, key)) {
            logger.debug("reload playlist for {}", key);
            uiThread.post(new Runnable() {
              @Override
              public void run() {
                new LoadMediaItems() {
                  @Override
                  protected void onPostExecute(PlayList result) {
                    super.onPostExecute(result);
                    notifyChildrenChanged(MediaPlayerService.PLAYLIST);
                  }
                }.execute();
              }
            });
          }
          break;
        // Only "page" chunks are handled, and only while a client is bound; when unbound,
        // completions are ignored until the next full reload reads file existence again.
        case DownloaderMessage.DOWNLOAD_CHUNK_COMPLETE: {
          // chunk download status
          bundle.setClassLoader(IssueKey.class.getClassLoader());
          final String type = bundle.getString(IssueManagerService.PARAM_CHUNK_TYPE);
          if ("page".equals(type)) {
            if (isBound.get()) {
              // The ChunkKey is built from the issue key and chunk name in the message, matching
              // the keys visit built from the database rows.
              final Collection<String> items = playList.makeReady(
                  new ChunkKey(
                      bundle.getParcelable(AbstractCommand.ISSUE_KEY),
                      bundle.getString(IssueManagerService.PARAM_CHUNK_NAME)
                  ));
              // The event goes out only when at least one track became ready.
              if (!items.isEmpty()) {
                Bundle newBundle = new Bundle();
                mMediaSession.sendSessionEvent(SESSION_EVENT_DOWNLOAD_CHUNK_COMPLETE, newBundle);
              }
            }
          }
          break;
        }
        case MSG_BUILD_PROGRESS: {
            // Ticks are handled only while the session is active and a client is bound; a tick
            // ends the chain when the state is no longer playing.
            if (mMediaSession.isActive() && isBound.get()) {
              MediaControllerCompat controllerCompat = mMediaSession.getController();
              PlaybackStateCompat playbackStateCompat = controllerCompat.getPlaybackState();
              int state = playbackStateCompat.getState();
              // while still playing, publish the position and schedule the next update
              if (PlaybackStateCompat.STATE_PLAYING == state) {
                mStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, mediaPlayer.getCurrentPosition(), 0);
                mMediaSession.setPlaybackState(mStateBuilder.build());
                // Each tick posts the next one 100 ms later, so a bound client sees the position
                // updated about ten times a second.
                sendMessageDelayed(obtainMessage(MSG_BUILD_PROGRESS), MSG_BUILD_PROGRESS_DELAY);
              }
            }
          }
          break;
        default:
          super.handleMessage(msg);
          break;
      }
    }

    /**
     * Pending ticks are removed first, so repeated calls keep a single chain and do not speed up
     * the updates.
     */
    public void startCollectPlayBack() {
      handler.removeMessages(MSG_BUILD_PROGRESS);
      handler.sendEmptyMessageDelayed(MSG_BUILD_PROGRESS, MSG_BUILD_PROGRESS_DELAY);
    }

    public void stopCollectPlayBack() {
      handler.removeMessages(MSG_BUILD_PROGRESS);
    }

  }

  /**
   * Map key for indexByChunk, equal when both the issue key and the chunk name are equal. equals
   * and hashCode expect both fields to be non-null.
   */
  public static class ChunkKey {
    IssueKey key;
    String chunk;

    public ChunkKey(IssueKey key, String chunk) {
      this.key = key;
      this.chunk = chunk;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof ChunkKey)) return false;

      ChunkKey chunkKey = (ChunkKey) o;

      // Both fields are compared without null checks, so a null key or chunk would throw here.
      if (!key.equals(chunkKey.key)) return false;
      return chunk.equals(chunkKey.chunk);

    }

    @Override
    public int hashCode() {
      int result = key.hashCode();
      // Combines the two hashes with the usual multiplier of 31, consistent with equals.
      result = 31 * result + chunk.hashCode();
      return result;
    }
  }

  /**
   * load media items
   */
  private class LoadMediaItems extends AsyncTask<Void, Void, PlayList> {

    /**
     * Builds one media item from a table row and adds it to the list, the id index and, when it
     * has a chunk, to that chunk's group. The media id is the row _id as a decimal string.
     */
    private void visit(List<MediaBrowserCompat.MediaItem> mediaItems, Map<String, MediaBrowserCompat.MediaItem> indexById, Map<ChunkKey, Collection<MediaBrowserCompat.MediaItem>> indexByChunk,
                       long id, String sectionName, String logicalSectionName, String title, String image, String src, String alt, IssueKey issueKey, int pageNumber, String storyId, String chunk) {
      File audioPath = new File(fileStructure.audioFile(issueKey, sectionName, src));
      Bundle bundle  = new Bundle();
      //
      bundle.putParcelable(ISSUE_KEY,     issueKey);
      bundle.putString(LOGICAL_SECTION_NAME, logicalSectionName);
      bundle.putString(SECTION_NAME,         sectionName);
      bundle.putInt   (ISSUE_PAGE_NUMBER,    pageNumber);
      bundle.putString(STORY_ID,             storyId);
      bundle.putString(SRC,                  src);
      bundle.putString(CHUNK,                chunk);
      // Readiness at load time is whether the file exists; a later chunk completion can set it
      // through makeReady.
      bundle.putBoolean(READY,               audioPath.exists());
      //
      MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
      builder
          .setMediaId(Long.toString(id))
          .setTitle(title)
          .setMediaUri(Uri.fromFile(audioPath))
          .setExtras(bundle)
      ;
      // The icon is set only for a non-empty image name, and it resolves through the same issue
      // and section directory as the audio.
      if (image != null && image.length() != 0)  {
        File imagePath = new File(fileStructure.audioFile(issueKey, sectionName, image));
        builder.setIconUri(Uri.fromFile(imagePath));
      }

      MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);

      mediaItems.add(item);

      indexById.put(item.getMediaId(), item);

      // Rows without a chunk join no chunk group, so makeReady can never change them.
      if (chunk != null) {
        ChunkKey key = new ChunkKey(issueKey, chunk);
        Collection<MediaBrowserCompat.MediaItem> items = indexByChunk.get(key);
        if (items  == null) {
          items = new ArrayList<>();
          items.add(item);
          indexByChunk.put(key, items);
        } else {
          items.add(item);
        }

      }

    }

    @Override
    protected PlayList doInBackground(Void... params) {
      // Fresh collections are built on each run, so a reload never changes the list currently
      // playing; onPostExecute swaps it in.
      List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
      Map<String, MediaBrowserCompat.MediaItem> indexById = new HashMap<>();
      Map<ChunkKey, Collection<MediaBrowserCompat.MediaItem>> indexByChunk = new HashMap<>();

      ContentResolver resolver = getContentResolver();

      // все колонки
      final Cursor cursor = resolver.query(
          PublicationContract.getURI(PublicationProvider.CONTENT_URI, PublicationContract.Audio.TABLE_NAME),
          new String[] {
              "_id",                // 0
              "issue_date",         // 1
              "pub_name",           // 2
              "section",            // 3
              "logical_section",    // 4
              "file_title",         // 5
              "image",              // 6
              "file_name",          // 7
              "sort_order",         // 8
              "page_number",        // 9
              "story_id",           // 10
              "chunk"               // 11
          }, null, null,
          "issue_date DESC, pub_name DESC, sort_order ASC"
      );

      // A null cursor gives an empty playlist.
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          do {
            // The issue key pairs the publication name with the issue date, stored as epoch
            // milliseconds.
            IssueKey key = new IssueKey(
                cursor.getString(cursor.getColumnIndex("pub_name")),
                new Date(cursor.getLong(cursor.getColumnIndex("issue_date")))
            );
            // Rows arrive newest issue first, then by publication name, then by sort order, and
            // the playlist keeps that order.
            visit(mediaItems,
                indexById,
                indexByChunk,
                cursor.getLong    (cursor.getColumnIndex("_id")),
                cursor.getString  (cursor.getColumnIndex("section")),
                cursor.getString  (cursor.getColumnIndex("logical_section")),
                cursor.getString  (cursor.getColumnIndex("file_title")),
                cursor.getString  (cursor.getColumnIndex("image")),
                cursor.getString  (cursor.getColumnIndex("file_name")),
                null,
                key,
                cursor.getInt     (cursor.getColumnIndex("page_number")),
                cursor.getString  (cursor.getColumnIndex("story_id")),
                cursor.getString  (cursor.getColumnIndex("chunk"))
            );
          } while (cursor.moveToNext());
        }
        cursor.close();
      }

      return PlayList.create(mediaItems, indexById, indexByChunk);
    }

    @Override
    protected void onPostExecute(PlayList result) {
      // Runs on the main thread. createNew keeps the track that was current if it is still ready
      // in the new list.
      playList = playList.createNew(result);
    }
  }

}
