/*
 * A FrameLayout that inflates a media controller layout and binds its play/pause, next and
 * previous buttons, seek bar, title, icon and time labels to a MediaControllerCompat. The buttons
 * and seek bar only act on the session once setMediaPlayerViewControl has stored the controller.
 * That method registers a callback that updates the pause icon and progress on playback-state
 * changes and the title and track buttons on metadata changes, then syncs the view once with the
 * session's current state. The seek bar runs on a 0..1000 scale mapped against the metadata
 * duration. While the user drags the thumb, the dragging flag stops playback updates from moving
 * it.
 */
package net.elnolor.ui.view;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

import net.elnolor.ui.R;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaControllerView extends FrameLayout {
	private static Logger logger = LoggerFactory.getLogger(S.log.mediaControllerView);
	private static final boolean debug = false;

	private boolean showing = true;
	/**
	 * Null until setMediaPlayerViewControl runs; the pause click handler checks for null before
	 * using it.
	 */
	private MediaControllerCompat control;

	private ImageButton pauseButton;
	private ImageView image;
	private TextView title;
	private SeekBar progress;
	/**
	 * True between onStartTrackingTouch and onStopTrackingTouch; while set, setProgress returns 0
	 * without touching the bar or labels, so session updates do not fight the user's thumb.
	 */
	private boolean dragging;
	private static final int SHOW_PROGRESS = 4321;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private static final int SHOW_PROGRESS_DELAY = 100;
	/**
	 * One reusable buffer that formatter writes into; stringForTime clears it before each use so
	 * results do not pile up.
	 */
	private StringBuilder formatBuilder;
	private Formatter formatter;
	private TextView time;
	private TextView currentTime;
	private Context context;

	public MediaControllerView(Context context) {
		super(context);
		this.context = context;
		// Every constructor stores the context and builds the child views the same way, so the
		// view works whether created in code or inflated from XML.
		initViews();
	}

	public MediaControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public MediaControllerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}

	private void initViews() {

		// Inflated without a parent and added as this layout's child by addView at the end of this
		// method; the findViewById calls below search the inflated tree.
		View view = inflate(context, R.layout.media_controller, null);

		pauseButton = (ImageButton) view.findViewById(R.id.pause);

		pauseButton.requestFocus();
		pauseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (control != null) {
					// Only PAUSED and STOPPED start playback and only PLAYING pauses; other states
					// such as buffering or none make the click do nothing.
					int state = control.getPlaybackState().getState();
					MediaControllerCompat.TransportControls controls = control.getTransportControls();
					switch (state) {
					case PlaybackStateCompat.STATE_PAUSED:
					case PlaybackStateCompat.STATE_STOPPED:
						controls.play();
						break;
					case PlaybackStateCompat.STATE_PLAYING:
						controls.pause();
						break;
					}
				}
			}
		});

		nextButton = (ImageButton) view.findViewById(R.id.next);
		nextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				control.getTransportControls().skipToNext();
			}
		});

		prevButton = (ImageButton) view.findViewById(R.id.prev);
		prevButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				control.getTransportControls().skipToPrevious();
			}
		});

		title = (TextView) view.findViewById(R.id.title);
		image = (ImageView) view.findViewById(R.id.image);

		progress = (SeekBar) view.findViewById(R.id.mediacontroller_progress);
		// With a max of 1000, the bar's value is the position in thousandths of the track
		// duration.
		progress.setMax(1000);
		progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				dragging = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				dragging = false;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				if (!fromUser) {
					// We're not interested in programmatically generated changes
					// to
					// the progress bar's position.

					return;
				}

				PlaybackStateCompat stateCompat = control.getPlaybackState();
				MediaMetadataCompat metadataCompat = control.getMetadata();

				if (stateCompat != null && metadataCompat != null) {

					long duration = metadataCompat.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
					// Maps the thumb back to milliseconds in long arithmetic; for example, a
					// 240000 ms track with the thumb at 250 seeks to 60000 ms.
					long newposition = (duration * progress) / 1000L;
					control.getTransportControls().seekTo((int) newposition);
					// The label is set here because setProgress skips all label updates while
					// dragging is true.
					if (currentTime != null)
						currentTime.setText(stringForTime((int) newposition));
				}

			}
		});

		time = (TextView) view.findViewById(R.id.time);
		currentTime = (TextView) view.findViewById(R.id.time_current);
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());
		addView(view);
	}

	/**
	 * Reads the session's current state and metadata and returns 0 when either is missing;
	 * otherwise it delegates to the two-argument form.
	 */
	private int setProgress() {
		PlaybackStateCompat stateCompat = control.getPlaybackState();
		MediaMetadataCompat metadataCompat = control.getMetadata();

		if (stateCompat != null && metadataCompat != null) {
			return setProgress(stateCompat, metadataCompat);
		} else
			return 0;

	}

	/**
	 * Returns the playback position in ms, or 0 with nothing changed when there is no controller
	 * or the user is dragging; it also fills the bar and both time labels.
	 */
	private int setProgress(PlaybackStateCompat stateCompat, MediaMetadataCompat metadataCompat) {
		int position = 0;

		if (control == null || dragging) {
			return 0;
		}

		position = (int) stateCompat.getPosition();
		int duration = (int) metadataCompat.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);

		if (progress != null) {
			// A zero duration, which getLong also returns when the key is absent, leaves the bar
			// untouched and avoids a division by zero; for example, position 90000 of duration
			// 180000 gives 500.
			if (duration > 0) {
				// use long to avoid overflow
				long pos = 1000L * position / duration;
				progress.setProgress((int) pos);
			}

		}

		if (time != null) {
			time.setText(stringForTime(duration));
		}

		if (currentTime != null) {
			currentTime.setText(stringForTime(position));
		}

		return position;

	}

	/**
	 * Drops the milliseconds and shows hours only when there is at least one; for example, 3725000
	 * ms gives 1:02:05 and 65000 ms gives 01:05.
	 */
	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		formatBuilder.setLength(0);
		if (hours > 0) {
			return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return formatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	/**
	 * Stores the controller, registers a callback for later changes, then applies the session's
	 * present state, because the callback only reports changes.
	 */
	public void setMediaPlayerViewControl(MediaControllerCompat control) {
		this.control = control;
		control.registerCallback(new MediaControllerCompat.Callback() {
			int previousSate = -1;

			@Override
			public void onPlaybackStateChanged(PlaybackStateCompat state) {
				// PLAYING shows the pause icon and refreshes progress; PAUSED and STOPPED show the
				// play icon; any other state leaves the view as it is. Progress is refreshed only
				// when the session reports a PLAYING state.
				int code = state.getState();
				switch (code) {

				case PlaybackStateCompat.STATE_PLAYING:
					if (code != previousSate) {
						pauseButton.setImageResource(R.drawable.ic_main_pause);
					}
					setProgress();
					break;
				case PlaybackStateCompat.STATE_STOPPED:
					pauseButton.setImageResource(R.drawable.ic_main_play);
					break;
				case PlaybackStateCompat.STATE_PAUSED:
					pauseButton.setImageResource(R.drawable.ic_main_play);
					break;
				}
			}

			@Override
			public void onMetadataChanged(MediaMetadataCompat metadata) {
				// Title, icon and next/prev enablement follow every metadata change.
				setButtonAndTitleState(metadata);
			}
		});
		MediaMetadataCompat metadata = control.getMetadata();

		PlaybackStateCompat playbackState = control.getPlaybackState();
		// Only playing leaves the view visible; paused and every other state, or none yet, hide it.
		switch (playbackState == null ? PlaybackStateCompat.STATE_NONE : playbackState.getState()) {
		case PlaybackStateCompat.STATE_PLAYING:

			setButtonAndTitleState(metadata);
			setProgress(playbackState, metadata);
			pauseButton.setImageResource(R.drawable.ic_main_pause);
			break;
		case PlaybackStateCompat.STATE_PAUSED:

			setButtonAndTitleState(metadata);
			setProgress(playbackState, metadata);
			pauseButton.setImageResource(R.drawable.ic_main_play);
			// falls through: a paused controller is hidden as well
		default:
			setVisibility(View.GONE);
		}
	}

	/**
	 * Null metadata leaves the title, image and buttons as they were. A missing icon URI hides the
	 * image. Next is disabled when the track number equals the track count. Previous is disabled
	 * on track 1 or in a one-track list. For example, track 3 of 3 disables next and enables
	 * previous, and track 1 of 5 does the reverse. With both keys absent, both values read as 0,
	 * so next is disabled and previous is enabled.
	 */
	public void setButtonAndTitleState(MediaMetadataCompat metadata) {
		MediaDescriptionCompat descriptionCompat = null;
		if (metadata != null) {
			descriptionCompat = metadata.getDescription();
		}

		if (null != descriptionCompat) {
			title.setText(descriptionCompat.getTitle());
			Uri uri = descriptionCompat.getIconUri();
		
				if (uri == null) {
					image.setVisibility(View.GONE);
				} else {
					image.setImageURI(descriptionCompat.getIconUri());
					image.setVisibility(View.VISIBLE);
				}

		
		}
		if (metadata != null) {

			long numberOfTracks = metadata.getLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS);
			long trackNumber = metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER);

			if (numberOfTracks == trackNumber) {
				nextButton.setEnabled(false);

			} else {
				nextButton.setEnabled(true);
			}
			if (trackNumber == 1) {
				prevButton.setEnabled(false);
			} else if (numberOfTracks == 1)
				prevButton.setEnabled(false);
			else
				prevButton.setEnabled(true);
		}
	}

}
