package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Brightcove player's EventEmitter (com.brightcove.player.event), which no
 * registry serves: hands each emitted event to the listeners of its type, on the caller's thread.
 */
public class EventEmitter {
    private final List<Registration> registrations = new ArrayList<>();
    private int lastToken;

    private static class Registration {
        final int token;
        final String type;
        final EventListener listener;
        final boolean once;

        Registration(int token, String type, EventListener listener, boolean once) {
            this.token = token;
            this.type = type;
            this.listener = listener;
            this.once = once;
        }
    }

    /** Adds a listener for every event of the type; returns its token. */
    public int on(String type, EventListener listener) {
        registrations.add(new Registration(++lastToken, type, listener, false));
        return lastToken;
    }

    /** Adds a listener for the next event of the type only; returns its token. */
    public int once(String type, EventListener listener) {
        registrations.add(new Registration(++lastToken, type, listener, true));
        return lastToken;
    }

    /** The stand-in's own: used by BrightcoveVideoView. */
    public void emit(String type) {
        Event event = new Event(type);
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.type.equals(type)) {
                if (r.once) {
                    registrations.remove(r);
                }
                r.listener.processEvent(event);
            }
        }
    }
}
