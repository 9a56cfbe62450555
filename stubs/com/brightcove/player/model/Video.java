package com.brightcove.player.model;

/**
 * Stand-in for the Brightcove player's Video (com.brightcove.player.model), which no registry
 * serves: a video known by its id only.
 */
public class Video {
    private final String id;

    public Video(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "Video " + id;
    }
}
