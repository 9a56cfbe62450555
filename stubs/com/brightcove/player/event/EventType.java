package com.brightcove.player.event;

/**
 * Stand-in for the Brightcove player's EventType (com.brightcove.player.event), which no registry
 * serves: the names of the events the stand-in video view emits.
 */
public class EventType {
    /** A video was handed to the view with add(). */
    public static final String DID_SET_VIDEO = "didSetVideo";
    /** Playback was started. */
    public static final String PLAY = "play";
}
