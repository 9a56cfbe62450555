/*
 * Plays one Brightcove video, given a URI whose query carries videoId and optionally userToken.
 * Without a connection, onCreate shows an alert that finishes the activity on OK. Otherwise it
 * shows a cancellable progress dialog, looks the video up through a Catalog, and starts playback
 * once the view reports DID_SET_VIDEO. Each PLAY event requests audio focus on the music stream
 * and pauses on any focus loss; if focus is refused, playback stops and an error dialog is shown.
 * A statistic event is opened for the video and registered with the base class, which closes it on
 * pause, and stopping the activity ends playback and finishes it.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.EventType;
import com.brightcove.player.media.Catalog;
import com.brightcove.player.media.VideoListener;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcoveVideoView;

import net.elnolor.replica.StatisticsManager;
import net.elnolor.replica.model.PageKey;
import net.elnolor.utils.CommonUtils;
import net.elnolor.utils.PROPERTY;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityBrightCoveVideo extends AbstractActivity {
    private static final boolean debug = false;
    /**
     * Intent extra keys shared by start() and onCreate.
     */
    private static String PARAMETER_URI = "ActivityBrightCoveVideo.url";
    private static String STORY_ID = "STORY_ID";

    private BrightcoveVideoView videoView;
    protected AudioManager audioManager;
    /**
     * Created only on the connected path; the catalog error callback and the DID_SET_VIDEO handler
     * dismiss it.
     */
    private ProgressDialog progressDialog;
    private Logger logger = LoggerFactory.getLogger(S.log.brightCove);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_brightcove_video);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Read before the connectivity check, but only used on the connected path.
        Uri url = getIntent().getParcelableExtra(PARAMETER_URI);
        videoView = (BrightcoveVideoView) findViewById(R.id.video_view);

        if (!CommonUtils.isConnectedOrConnecting(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityBrightCoveVideo.this);
            builder.setMessage(getString(R.string.check_internet_connection))
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    });

            builder.show();
        } else {
            // Cancelling the progress dialog while loading finishes the activity.
            progressDialog = ProgressDialog.show(ActivityBrightCoveVideo.this, "", "Loading...",
                    true, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            ActivityBrightCoveVideo.this.finish();
                        }
                    });

            String userToken = url.getQueryParameter("userToken");
            // Fall back to the configured token when the link carries none.
            if (TextUtils.isEmpty(userToken)) {
                userToken = PROPERTY.BRIGHTCOVE_USER_TOKEN.get(this);
            }

            // With no token from either the URI or the configured property, the activity closes
            // without any message.
            if (TextUtils.isEmpty(userToken)) {
                finish();
                return;
            }

            Catalog catalog = new Catalog(userToken);
            // On success the video is added to the view, which then fires DID_SET_VIDEO, handled
            // below. On failure the error is logged, the progress dialog is hidden, and the only
            // choice offered is to close the player.
            catalog.findVideoByID(url.getQueryParameter("videoId"), new VideoListener() {
                @Override
                public void onVideo(final Video video) {
                    videoView.add(video);
                }

                @Override
                public void onError(String error) {
                    logger.warn(error);
                    progressDialog.dismiss();
                    new AlertDialog.Builder(ActivityBrightCoveVideo.this).setMessage("The video you are trying to watch is not available.")
                            .setNeutralButton("Close player", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();

                }
            });
            // once() means this handler runs only for the first video set on the view.
            videoView.getEventEmitter().once(EventType.DID_SET_VIDEO, new EventListener() {
                @Override
                public void processEvent(Event e) {
                    progressDialog.dismiss();
                    videoView.start();
                }
            });


            /**
             * On play
             */
            videoView.getEventEmitter().on(EventType.PLAY, new EventListener() {
                @Override
                public void processEvent(Event e) {
                    // A new focus listener is registered on every PLAY event; all three kinds of
                    // loss, including transient and can-duck, pause playback instead of lowering
                    // the volume.
                    int result = audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                        @Override
                        public void onAudioFocusChange(int focusChange) {
                            switch (focusChange) {
                                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                case AudioManager.AUDIOFOCUS_LOSS:
                                    if (videoView.isPlaying()) {
                                        videoView.pause();
                                    }
                                    break;
                            }
                        }
                    }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    // Playback continues only when focus is granted; otherwise the dialog's button
                    // finishes the activity.
                    if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        // could not get audio focus.
                        videoView.stopPlayback();
                        new AlertDialog.Builder(ActivityBrightCoveVideo.this).setMessage("The video you are trying to watch is not available.")
                                .setNeutralButton("Close player", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).show();
                    }
                }
            });


            /**
             * Set the MediaController instance so the user can
             * pause/seek/etc
             */
            MediaController controller = new MediaController(this);
            controller.setMediaPlayer(videoView);
            controller.setAnchorView(videoView);
            videoView.setMediaController(controller);

            StatisticsManager statisticsManager = StatisticsManager.getInstance(getApplicationContext());
            PageKey pageKey = getIntent().getParcelableExtra(S.bundle.PAGE_KEY);
            String storyId = getIntent().getStringExtra(STORY_ID);
            // The returned id goes to addStatistic, which ignores empty ids;
            // AbstractActivity.onPause closes it.
            String statisticId = statisticsManager.openVideo(pageKey, url.toString(), storyId);
            addStatistic(statisticId);
        }
    }


    @Override
    protected void onPause() {
        // Pauses the video before super.onPause, which closes the statistic event.
        videoView.pause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Stopping also finishes the activity, so returning to it does not resume the video, and a
        // new start() call is needed.
        videoView.stopPlayback();
        finish();
        super.onStop();
    }

    /**
     * Uses plain startActivity; when the caller is an AbstractActivity, its override also clears
     * that caller's welcome-screen flag.
     */
    public static void start(Activity activity, PageKey pageKey, Uri uri, String storyId) {
        Intent intent = new Intent(activity, ActivityBrightCoveVideo.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(PARAMETER_URI, uri);
        intent.putExtra(S.bundle.PAGE_KEY, pageKey);
        intent.putExtra(STORY_ID, storyId);
        activity.startActivity(intent);
    }

}
