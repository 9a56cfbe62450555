package com.brightcove.player.event;

/**
 * Stand-in for the Brightcove player's EventListener (com.brightcove.player.event), which no
 * registry serves.
 */
public interface EventListener {
    void processEvent(Event event);
}
