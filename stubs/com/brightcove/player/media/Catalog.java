package com.brightcove.player.media;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brightcove.player.model.Video;

/**
 * Stand-in for the Brightcove player's Catalog (com.brightcove.player.media), which no registry
 * serves. There is no media server to ask: a lookup with a video id answers that video, one
 * without an id answers an error. Answers arrive later, on the main thread, as a network
 * lookup's would.
 */
public class Catalog {
    private final String token;

    public Catalog(String token) {
        this.token = token;
    }

    public void findVideoByID(final String id, final VideoListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(token) || TextUtils.isEmpty(id)) {
                    listener.onError("No video id or token to look up");
                } else {
                    listener.onVideo(new Video(id));
                }
            }
        });
    }
}
