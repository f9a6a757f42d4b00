/*
 * Stands in for the system media session service inside one test process. The constructor gives
 * the manager a service proxy whose createSession builds a Session. Each Session owns two binder
 * proxies: one the app's MediaSession writes to, and one that framework controllers call. The
 * session side stores the latest playback state, metadata, queue and queue title, and pushes each
 * new value to every registered controller callback. The controller side answers getters from
 * those stored values and forwards transport calls and media buttons to the session's
 * ISessionCallback. Calls are dispatched by method name, and any unhandled method gets null or a
 * primitive zero.
 */
package ru.dravera.hpsp.playback;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.ParcelableListBinder;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Process;
import android.os.ResultReceiver;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Shadow of MediaSessionManager that stands in for the system's media session service, which
 * Robolectric does not have: a session the app creates gets a controller binder that hands
 * transport calls and media buttons to the session's callback, and the session's state, metadata
 * and queue reach every registered controller callback, as the system service does between
 * processes. Used with RealMediaController, so framework controllers use that binder.
 */
@Implements(MediaSessionManager.class)
public class SessionServiceFake {
    /**
     * The manager instance this shadow belongs to; the constructor writes its private fields by
     * reflection.
     */
    @RealObject
    private MediaSessionManager realManager;

    /**
     * Replaces the framework constructor, so the manager holds only the context and the proxy
     * service. As the casts show, createSession receives the package name and the session
     * callback; every other ISessionManager call falls through to a null or zero answer.
     */
    @Implementation
    protected void __constructor__(Context context) {
        ReflectionHelpers.setField(realManager, "mContext", context);
        ReflectionHelpers.setField(realManager, "mService", proxy(ISessionManager.class, (method, args) -> {
            if (method.getName().equals("createSession"))
                return new Session((String) args[0], (ISessionCallback) args[1]).session;
            return null;
        }));
    }

    /**
     * Like InvocationHandler but without the proxy argument; checked exceptions it throws pass out
     * through the proxy call.
     */
    private interface Handler {
        Object handle(Method method, Object[] args) throws Exception;
    }

    /**
     * Backs the dynamic proxy with a plain Binder and attaches the proxy to it under the
     * interface's full name. An AIDL asInterface on that binder therefore finds the same proxy
     * locally, and no call is ever parceled.
     */
    private static <T extends IInterface> T proxy(Class<T> type, Handler handler) {
        final Binder binder = new Binder();
        InvocationHandler invocationHandler = (p, method, args) -> {
            // Object methods and asBinder are answered here. equals is identity, which is what
            // controllers.remove relies on to find a callback.
            switch (method.getName()) {
                case "asBinder":
                    return binder;
                case "hashCode":
                    return System.identityHashCode(p);
                case "equals":
                    return p == args[0];
                case "toString":
                    return type.getSimpleName() + "Fake";
            }
            Object result = handler.handle(method, args);
            // Returning null for a primitive return type would fail when the proxy unboxes it, so
            // the handler's null becomes false, 0L, 0f or 0.
            if (result == null && method.getReturnType().isPrimitive()) {
                Class<?> t = method.getReturnType();
                if (t == boolean.class) return false;
                if (t == long.class) return 0L;
                if (t == float.class) return 0f;
                if (t == int.class) return 0;
            }
            return result;
        };
        T instance = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, invocationHandler));
        binder.attachInterface(instance, type.getName());
        return instance;
    }

    /**
     * One per createSession call. Its fields hold the last values the session set, so a controller
     * that connects later still reads the current state.
     */
    private static final class Session {
        final String packageName;
        final ISessionCallback callback;
        /**
         * Controller callbacks in the order they registered; adding the same callback twice makes
         * it receive each notification twice.
         */
        final List<ISessionControllerCallback> controllers = new ArrayList<>();
        final ISession session;
        final ISessionController controller;
        PlaybackState state;
        MediaMetadata metadata;
        List<MediaSession.QueueItem> queue;
        CharSequence queueTitle;

        Session(String packageName, ISessionCallback callback) {
            this.packageName = packageName;
            this.callback = callback;
            controller = proxy(ISessionController.class, this::onController);
            session = proxy(ISession.class, this::onSession);
        }

        private Object onSession(Method method, Object[] args) throws Exception {
            switch (method.getName()) {
                case "getController":
                    return controller;
                case "setPlaybackState":
                    state = (PlaybackState) args[0];
                    // Loops over a copy, so a callback that registers or unregisters while being
                    // notified does not disturb the iteration.
                    for (ISessionControllerCallback c : new ArrayList<>(controllers))
                        c.onPlaybackStateChanged(state);
                    return null;
                case "setMetadata":
                    metadata = (MediaMetadata) args[0];
                    for (ISessionControllerCallback c : new ArrayList<>(controllers))
                        c.onMetadataChanged(metadata);
                    return null;
                case "resetQueue":
                    // A reset stores null, and controllers are told the queue is now null rather
                    // than empty.
                    setQueue(null);
                    return null;
                case "getBinderForSetQueue":
                    // The session sends its queue items through this binder, which passes the
                    // resulting list to setQueue.
                    return new ParcelableListBinder<>(MediaSession.QueueItem.class, this::setQueue);
                case "setQueueTitle":
                    queueTitle = (CharSequence) args[0];
                    for (ISessionControllerCallback c : new ArrayList<>(controllers))
                        c.onQueueTitleChanged(queueTitle);
                    return null;
                case "destroySession":
                    // Controllers are notified first and then dropped, so later setters on a
                    // destroyed session reach no one.
                    for (ISessionControllerCallback c : new ArrayList<>(controllers))
                        c.onSessionDestroyed();
                    controllers.clear();
                    return null;
            }
            return null;
        }

        /**
         * Wraps checked exceptions in a RuntimeException so that this method can serve as the
         * binder's list consumer. Each callback receives a new ParceledListSlice built over the
         * same list.
         */
        private void setQueue(List<MediaSession.QueueItem> items) {
            queue = items;
            try {
                for (ISessionControllerCallback c : new ArrayList<>(controllers))
                    c.onQueueChanged(items == null ? null : new ParceledListSlice<>(items));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        private Object onController(Method method, Object[] args) throws Exception {
            // Both ends run in the test process, so its own pid and uid are passed on as the
            // caller identity.
            int pid = Process.myPid();
            int uid = Process.myUid();
            switch (method.getName()) {
                case "registerCallback":
                    // The callback is the second argument here, but the only argument to
                    // unregisterCallback.
                    controllers.add((ISessionControllerCallback) args[1]);
                    return null;
                case "unregisterCallback":
                    controllers.remove((ISessionControllerCallback) args[0]);
                    return null;
                case "sendCommand":
                    callback.onCommand((String) args[0], pid, uid, (String) args[1], (Bundle) args[2], (ResultReceiver) args[3]);
                    return null;
                case "sendMediaButton":
                    // The KeyEvent reaches the session wrapped in an ACTION_MEDIA_BUTTON intent.
                    // The call then returns true, meaning the button was handled.
                    callback.onMediaButtonFromController((String) args[0], pid, uid,
                            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
                    return true;
                case "play":
                    callback.onPlay((String) args[0], pid, uid);
                    return null;
                case "pause":
                    callback.onPause((String) args[0], pid, uid);
                    return null;
                case "stop":
                    callback.onStop((String) args[0], pid, uid);
                    return null;
                case "getPackageName":
                    return packageName;
                case "getPlaybackState":
                    return state;
                case "getMetadata":
                    return metadata;
                case "getQueue":
                    // Null if no queue was ever set or the queue was reset; otherwise a new slice
                    // is built on each call.
                    return queue == null ? null : new ParceledListSlice<>(queue);
                case "getQueueTitle":
                    return queueTitle;
            }
            return null;
        }
    }
}
