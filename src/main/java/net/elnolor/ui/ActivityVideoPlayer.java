/*
 * Plays one video in a VideoView with standard media controls, taking the URI from the launch
 * intent and showing a progress bar until the player is prepared. The playback position survives
 * recreation. onSaveInstanceState stores the current position and pauses, and
 * onRestoreInstanceState reads it back into position. The prepared listener then seeks to that
 * position and starts playing only from zero; otherwise it stays paused. Each onResume records a
 * video-open statistic with the page key, URI and story id from the intent.
 */
package net.elnolor.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import net.elnolor.replica.StatisticsManager;
import net.elnolor.replica.model.PageKey;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityVideoPlayer extends AbstractActivity {

	public static String PARAMETER_URI = "ActivityVideoPlayer.url";
	public static String PARAMETER_STORY_ID = "STORY_ID";
	private static Logger logger = LoggerFactory.getLogger(S.log.activityMediaPlayer);

	private MediaController mediaControls;
	private VideoView myVideoView;
	/**
	 * Holds the seek target in milliseconds used once the player is prepared; 0 means a fresh
	 * start.
	 */
	private int position = 0;
	private ProgressBar progressBar;
	private Uri videoUri;
	private PageKey pageKey;
	private String storyId;

	protected StatisticsManager statMng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

		statMng = StatisticsManager.getInstance(getApplicationContext());

		videoUri = getIntent().getParcelableExtra(PARAMETER_URI);
		pageKey = getIntent().getParcelableExtra(S.bundle.PAGE_KEY);
		storyId = getIntent().getStringExtra(PARAMETER_STORY_ID);

        if (mediaControls == null) {
            mediaControls = new MediaController(this);
        }

        myVideoView = (VideoView)findViewById(R.id.video);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // An error while setting the controller or the URI is only logged, and the view still gets
        // focus and its prepared listener.
        try {
            myVideoView.setMediaController(mediaControls);

            myVideoView.setVideoURI(videoUri);
        } catch (Exception e) {
            logger.error("", e);
        }
        myVideoView.requestFocus();

        myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Close the progress bar and play the video
            public void onPrepared(MediaPlayer mp) {
            	progressBar.setVisibility(View.GONE);
                myVideoView.seekTo(position);
                // A restored position of 42000, for example, seeks there and stays paused, while 0
                // starts playback.
                if (position == 0) {
                    myVideoView.start();
                } else {
                    myVideoView.pause();
                }
            }
        });
    }

	@Override
	protected void onResume() {
        logger.debug("onResume");
        super.onResume();
		// The statistic is added on every resume, so coming back from the background records
		// another open.
		addStatistic(statMng.openVideo(pageKey, videoUri.toString(), storyId));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The "Position" key must match the one read in onRestoreInstanceState.
        savedInstanceState.putInt("Position", myVideoView.getCurrentPosition());
        myVideoView.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        position = savedInstanceState.getInt("Position");
        myVideoView.seekTo(position);
    }

}
