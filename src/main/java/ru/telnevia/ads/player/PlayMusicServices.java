/*
 * Plays audio from a URL in a started, unbound service. An ACTION_START intent with a URL_EXTRA
 * resets the one lazily created MediaPlayer, attaches listeners and prepares it asynchronously.
 * The prepared callback starts playback, and completion or an error stops the service, whose
 * onDestroy releases the player. An ACTION_STOP intent stops the service directly.
 */
package ru.telnevia.ads.player;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class PlayMusicServices extends Service {
    /**
     * Holds the one MediaPlayer for the service's lifetime; it is created on the first
     * getMediaPlayer call and reused for every later URL.
     */
    private final Lazy mediaPlayerLazy;

    public PlayMusicServices() {
        this.mediaPlayerLazy = LazyKt.lazy(MediaPlayerFactory.INSTANCE);
    }

    /**
     * Returns false, so the player also calls the completion listener, which stops the service.
     */
    private final boolean handleError(int what) {
        try {
            if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                throw new PlayerException("MediaPlayer.MEDIA_ERROR_UNKNOWN");
            } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                throw new PlayerException("MediaPlayer.MEDIA_ERROR_SERVER_DIED");
            } else {
                throw new PlayerException("Unknown MediaPlayer Exception ");
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(Unit.INSTANCE);
        }
        return false;
    }

    private final void finishPlayback(MediaPlayer mediaPlayer) {
        stopSelfService();
    }

    private final void startPlayback(MediaPlayer mediaPlayer) {
        startPlayer(mediaPlayer);
    }

    /**
     * Static bridges that the anonymous listeners in playUrl use to reach the private handlers of
     * this service.
     */
    public static final boolean onPlayerError(PlayMusicServices playMusicServices, int what) {
        return playMusicServices.handleError(what);
    }

    public static final void onPlayerCompletion(PlayMusicServices playMusicServices, MediaPlayer mediaPlayer) {
        playMusicServices.finishPlayback(mediaPlayer);
    }

    public static final void onPlayerPrepared(PlayMusicServices playMusicServices, MediaPlayer mediaPlayer) {
        playMusicServices.startPlayback(mediaPlayer);
    }

    @Override // android.app.Service
    public void onDestroy() {
        MediaPlayer mediaPlayer = getMediaPlayer();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only through start
        // intents.
        return null;
    }

    private final MediaPlayer getMediaPlayer() {
        return (MediaPlayer) this.mediaPlayerLazy.getValue();
    }

    private final void playUrl(String url) {
        try {
            // Reset returns a player that already played or prepared to the idle state, which
            // setDataSource requires before a second URL can be set.
            getMediaPlayer().reset();
            // A partial wake lock keeps the CPU running during playback while the screen is off;
            // setting it requires the WAKE_LOCK permission.
            getMediaPlayer().setWakeMode(getApplication(), PowerManager.PARTIAL_WAKE_LOCK);
            getMediaPlayer().setDataSource(url);
            getMediaPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override // android.media.MediaPlayer.OnPreparedListener
                public final void onPrepared(MediaPlayer mediaPlayer) {
                    PlayMusicServices.onPlayerPrepared(PlayMusicServices.this, mediaPlayer);
                }
            });
            getMediaPlayer().setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override // android.media.MediaPlayer.OnErrorListener
                public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    return PlayMusicServices.onPlayerError(PlayMusicServices.this, what);
                }
            });
            getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override // android.media.MediaPlayer.OnCompletionListener
                public final void onCompletion(MediaPlayer mediaPlayer) {
                    PlayMusicServices.onPlayerCompletion(PlayMusicServices.this, mediaPlayer);
                }
            });
            // Returns at once and loads in the background; onPrepared then calls start, so
            // playback begins only after preparation succeeds.
            getMediaPlayer().prepareAsync();
        } catch (Throwable thrown) {
            // Failures such as an IOException from setDataSource propagate out of onStartCommand
            // unchanged instead of being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    private final void startPlayer(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    private final void stopSelfService() {
        stopSelf();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can deliver a null intent when it restarts the service, and nothing is played
        // then.
        if (intent != null) {
            if (Intrinsics.areEqual(intent.getAction(), "ACTION_START")) {
                String url = intent.getStringExtra("URL_EXTRA");
                if (url != null) {
                    playUrl(url);
                }
            }
            // Checked separately from the start action, so each intent is matched against both
            // names; an unknown action does nothing.
            if (Intrinsics.areEqual(intent.getAction(), "ACTION_STOP")) {
                stopSelfService();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is; the RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
