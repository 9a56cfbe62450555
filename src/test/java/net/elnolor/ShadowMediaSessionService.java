/*
 * When a MediaSessionManager is constructed, its service field is replaced by a proxy over
 * Manager, so each session the framework creates is backed by a Session in this process. A
 * Session's own side stores playback state and metadata and pushes them, and its events, to every
 * registered controller callback. Its controller side forwards transport calls, commands and media
 * buttons to the ISessionCallback it was created with, giving this process's pid and uid as the
 * caller's. State is kept only in Session fields; Manager holds none.
 */
package net.elnolor;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.view.KeyEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's media session service, which Robolectric leaves out (its session manager answers
 * nothing, and its MediaController only keeps what a test sets): as the system's service does, it
 * hands a controller's transport controls, media buttons and commands to the session's callback, and the
 * session's playback state, metadata and events to its controllers. The session manager is given
 * this service, and MediaController runs the framework's own code against it (RealMediaController);
 * both shadows are registered in robolectric.properties.
 */
@Implements(MediaSessionManager.class)
public class ShadowMediaSessionService extends ShadowMediaSessionManager {
    /**
     * Filled by Robolectric with the MediaSessionManager being shadowed, so the constructor can
     * reach that object's private field.
     */
    @RealObject
    private MediaSessionManager manager;

    /**
     * The parent shadow's constructor runs first, so whatever it leaves in mService is overwritten
     * by the proxy afterwards and not the other way round.
     */
    @Implementation
    @Override
    protected void __constructor__(Context context) {
        super.__constructor__(context);
        // The delegating proxy sends each ISessionManager call to the Manager method with the same
        // name and parameters.
        ReflectionHelpers.setField(manager, "mService", ReflectionHelpers.createDelegatingProxy(ISessionManager.class, new Manager()));
    }

    @Implements(MediaController.class)
    public static class RealMediaController {
    }

    /**
     * Answers createSession with a fresh Session each time; tag, info and userId are ignored.
     */
    public static class Manager {
        public ISession createSession(String packageName, ISessionCallback callback, String tag, Bundle info, int userId) {
            return ReflectionHelpers.createDelegatingProxy(ISession.class, new Session(packageName, callback));
        }
    }

    /** One session, both its own side (ISession) and its controllers' side (ISessionController). */
    public static class Session {
        /**
         * What asBinder hands the framework as this session's identity; one per Session.
         */
        private final IBinder binder = new Binder();
        /**
         * Copy-on-write, so the callback loops below can run while controllers register or
         * unregister on another thread without ConcurrentModificationException.
         */
        private final List<ISessionControllerCallback> controllers = new CopyOnWriteArrayList<>();
        private final String packageName;
        private final ISessionCallback callback;
        private final ISessionController controller;
        /**
         * volatile, so a controller reading on another thread sees the latest value the session
         * set.
         */
        private volatile PlaybackState state;
        private volatile MediaMetadata metadata;

        Session(String packageName, ISessionCallback callback) {
            this.packageName = packageName;
            this.callback = callback;
            // The controller side is a proxy over this same object, so controller calls such as
            // play, getPlaybackState and registerCallback land on the methods below.
            controller = ReflectionHelpers.createDelegatingProxy(ISessionController.class, this);
        }

        public IBinder asBinder() {
            return binder;
        }

        public ISessionController getController() {
            return controller;
        }

        public String getPackageName() {
            return packageName;
        }

        /**
         * The value is stored before controllers are told, so a controller that calls
         * getPlaybackState inside onPlaybackStateChanged already sees the new state.
         */
        public void setPlaybackState(PlaybackState state) throws RemoteException {
            this.state = state;
            for (ISessionControllerCallback controller : controllers) {
                controller.onPlaybackStateChanged(state);
            }
        }

        /**
         * duration and description are ignored; only the metadata is stored and sent.
         */
        public void setMetadata(MediaMetadata metadata, long duration, String description) throws RemoteException {
            this.metadata = metadata;
            for (ISessionControllerCallback controller : controllers) {
                controller.onMetadataChanged(metadata);
            }
        }

        /**
         * Events are not stored, so a controller registered later never receives one sent earlier.
         */
        public void sendEvent(String event, Bundle extras) throws RemoteException {
            for (ISessionControllerCallback controller : controllers) {
                controller.onEvent(event, extras);
            }
        }

        public PlaybackState getPlaybackState() {
            return state;
        }

        public MediaMetadata getMetadata() {
            return metadata;
        }

        /**
         * packageName is ignored; registering the same callback twice adds it twice, and it is
         * then told each change twice.
         */
        public void registerCallback(String packageName, ISessionControllerCallback controller) {
            controllers.add(controller);
        }

        /**
         * Removes the first matching entry by equals; an unknown callback leaves the list
         * unchanged.
         */
        public void unregisterCallback(ISessionControllerCallback controller) {
            controllers.remove(controller);
        }

        /**
         * Each controller-side call here and below forwards to the session's callback with this
         * process's pid and uid, since controller and session share one process.
         */
        public void sendCommand(String packageName, String command, Bundle args, ResultReceiver cb) throws RemoteException {
            callback.onCommand(packageName, Process.myPid(), Process.myUid(), command, args, cb);
        }

        /**
         * Wraps the key event in an ACTION_MEDIA_BUTTON intent, the form the callback takes, and
         * returns true whatever the callback does.
         */
        public boolean sendMediaButton(String packageName, KeyEvent event) throws RemoteException {
            callback.onMediaButtonFromController(packageName, Process.myPid(), Process.myUid(),
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event));
            return true;
        }

        public void play(String packageName) throws RemoteException {
            callback.onPlay(packageName, Process.myPid(), Process.myUid());
        }

        public void playFromMediaId(String packageName, String mediaId, Bundle extras) throws RemoteException {
            callback.onPlayFromMediaId(packageName, Process.myPid(), Process.myUid(), mediaId, extras);
        }

        public void pause(String packageName) throws RemoteException {
            callback.onPause(packageName, Process.myPid(), Process.myUid());
        }

        public void stop(String packageName) throws RemoteException {
            callback.onStop(packageName, Process.myPid(), Process.myUid());
        }

        public void next(String packageName) throws RemoteException {
            callback.onNext(packageName, Process.myPid(), Process.myUid());
        }

        public void previous(String packageName) throws RemoteException {
            callback.onPrevious(packageName, Process.myPid(), Process.myUid());
        }

        public void seekTo(String packageName, long position) throws RemoteException {
            callback.onSeekTo(packageName, Process.myPid(), Process.myUid(), position);
        }
    }
}
