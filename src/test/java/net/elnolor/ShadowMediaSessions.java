package net.elnolor;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Process;
import android.os.ResultReceiver;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

/**
 * The system's part of a media session that Robolectric leaves out: a command that a controller
 * sends (MediaController.sendCommand) reaches the session's callback, as the system hands it on
 * to the session's callback stub. Register both nested shadows: @Config(shadows = {...}).
 */
public class ShadowMediaSessions {
    private static final Set<MediaSession> sessions = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<MediaSession, Boolean>()));

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        @Override
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            sessions.add(session);
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) throws Exception {
            synchronized (sessions) {
                for (MediaSession session : sessions) {
                    if (session.getSessionToken().equals(controller.getSessionToken())) {
                        Field stub = MediaSession.class.getDeclaredField("mCbStub");
                        stub.setAccessible(true);
                        Object callback = stub.get(session);
                        callback.getClass().getMethod("onCommand", String.class, int.class, int.class, String.class,
                                Bundle.class, ResultReceiver.class).invoke(callback, controller.getPackageName(),
                                Process.myPid(), Process.myUid(), command, args, cb);
                    }
                }
            }
        }
    }
}
