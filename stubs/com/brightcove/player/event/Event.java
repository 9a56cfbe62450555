package com.brightcove.player.event;

/**
 * Stand-in for the Brightcove player's Event (com.brightcove.player.event), which no registry
 * serves: one event of the stand-in video view.
 */
public class Event {
    private final String type;

    Event(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
