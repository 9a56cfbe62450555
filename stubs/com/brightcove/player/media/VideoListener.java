package com.brightcove.player.media;

import com.brightcove.player.model.Video;

/**
 * Stand-in for the Brightcove player's VideoListener (com.brightcove.player.media), which no
 * registry serves: the answer of a Catalog lookup.
 */
public interface VideoListener {
    void onVideo(Video video);

    void onError(String error);
}
