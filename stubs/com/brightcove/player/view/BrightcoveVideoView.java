/*
 * With no playback behind it, this view reports 0 for duration, position, buffer and audio session
 * and ignores seekTo, where the real Brightcove view answers from its player.
 */
package com.brightcove.player.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventType;
import com.brightcove.player.model.Video;

/**
 * Stand-in for the Brightcove player's BrightcoveVideoView (com.brightcove.player.view), which no
 * registry serves. It plays nothing: a black area that keeps the play state of the video set with
 * add() and emits DID_SET_VIDEO and PLAY through its event emitter.
 */
public class BrightcoveVideoView extends FrameLayout implements MediaController.MediaPlayerControl {
    private final EventEmitter eventEmitter = new EventEmitter();
    private Video video;
    private boolean playing;

    public BrightcoveVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    public void add(Video video) {
        this.video = video;
        eventEmitter.emit(EventType.DID_SET_VIDEO);
    }

    /** A tap on the view shows the controller. */
    public void setMediaController(final MediaController controller) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.show();
            }
        });
    }

    @Override
    public void start() {
        if (video != null && !playing) {
            playing = true;
            eventEmitter.emit(EventType.PLAY);
        }
    }

    @Override
    public void pause() {
        playing = false;
    }

    public void stopPlayback() {
        playing = false;
        video = null;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public void seekTo(int position) {
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
