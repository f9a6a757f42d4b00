/*
 * Keeps player state across activity re-creation and mirrors a bound `PlaybackService`'s media
 * session into LiveData. `setTracklist` converts tracks into a queue. When the service connects,
 * that queue is pushed to it and a `MediaControllerCompat` is built from the service's session
 * token. The controller's callback then feeds later metadata, state and queue changes into the
 * LiveData. While the state is PLAYING, a single-thread scheduler posts `updateProgress` to the
 * main thread to extrapolate the position between session updates. `onCleared` stops the ticker,
 * unbinds, releases the controller and closes the database.
 */
package ru.dravera.hpsp.playback;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.playback.service.PlaybackService;
import ru.dravera.hpsp.playback.utils.QueueHelper;

public class PlaybackViewModel extends AndroidViewModel {
    /**
     * Total queue length in milliseconds, computed in `setQueue`; -1 means unknown.
     */
    public final MutableLiveData<Long> queueDurationLiveData = new MutableLiveData<>();
    /**
     * Playback position measured from the start of the whole queue in milliseconds; -1 when the
     * state carries no position.
     */
    public final MutableLiveData<Long> realTimeQueuePositionLiveData = new MutableLiveData<>();
    public final MutableLiveData<MediaSessionCompat.Token> mediaSessionTokenLiveData = new MutableLiveData<>();
    public final MutableLiveData<MediaMetadataCompat> mediaMetadataLiveData = new MutableLiveData<>();
    public final MutableLiveData<PlaybackStateCompat> playbackStateLiveData = new MutableLiveData<>();
    public final MutableLiveData<List<MediaSessionCompat.QueueItem>> queueLiveData = new MutableLiveData<>();

    private static final String TAG = PlaybackViewModel.class.getSimpleName();
    /**
     * Ticks run every 1000 ms, with the first one 100 ms after scheduling.
     */
    private static final long PROGRESS_UPDATE_INTERVAL = 1000;
    private static final long PROGRESS_UPDATE_INITIAL_INTERVAL = 100;

    /**
     * Offset of the current track from the queue start, taken from metadata; `updateProgress` adds
     * the in-track position to it.
     */
    private long queuePosition;

    /**
     * The scheduler only times the ticks; the work is posted to `uiHandler` because LiveData
     * `setValue` must run on the main thread.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private ScheduledFuture<?> scheduledProgressUpdate;

    private PlaybackService.Binder binder;
    private boolean isServiceBound = false;
    /**
     * Consumed once: cleared on the first connection that has a controller, just before play is
     * sent.
     */
    private boolean playOnReady = false;
    private MediaControllerCompat mediaController;

    private final MediaControllerCompat.Callback mediaControllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    super.onPlaybackStateChanged(state);
                    setPlaybackState(state);
                }

                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    super.onMetadataChanged(metadata);
                    setMediaMetadata(metadata);
                }

                @Override
                public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
                    super.onQueueChanged(queue);
                    setQueue(queue);
                }
            };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.v(TAG, "onServiceConnected()");
            binder = (PlaybackService.Binder)iBinder;
            binder.getService().startService();
            isServiceBound = true;
            try {
                PlaybackService service = binder.getService();
                service.setQueue(queueLiveData.getValue());

                MediaSessionCompat.Token oldToken = mediaController != null ? mediaController.getSessionToken() : null;
                MediaSessionCompat.Token newToken = service.getMediaSessionToken();

                // The controller is replaced only when the token goes from null to a value or
                // changes, so a rebind to the same session keeps the existing controller and
                // callback.
                if ((oldToken == null && newToken != null) || (oldToken != null && !oldToken.equals(newToken))) {
                    Log.v(TAG, "refresh media session token");
                    releaseMediaController();
                    if (newToken != null) {
                        Log.v(TAG, "create new media controller");
                        mediaController = new MediaControllerCompat(getApplication(), newToken);
                        mediaController.registerCallback(mediaControllerCallback);
                    }
                    mediaSessionTokenLiveData.setValue(newToken);
                }
                // The callback only reports later changes, so the current queue, metadata and
                // state are read here to fill the LiveData right away.
                if (mediaController != null) {
                    MediaMetadataCompat metadata = mediaController.getMetadata();
                    PlaybackStateCompat state = mediaController.getPlaybackState();
                    List<MediaSessionCompat.QueueItem> queue = mediaController.getQueue();

                    Log.v(TAG, "Queue=" + queue);
                    setQueue(queue);
                    Log.v(TAG, "MediaMetadata=" + metadata);
                    setMediaMetadata(metadata);
                    Log.v(TAG, "PlaybackState=" + state);
                    setPlaybackState(state);

                    // The flag is cleared before play is sent, so a later reconnect does not start
                    // playback again.
                    if (playOnReady) {
                        Log.v(TAG, "playOnReady");
                        playOnReady = false;
                        mediaController.getTransportControls().play();
                    }
                }
            } catch (Exception e) {
                // Any failure is only printed, and the connection stays marked as bound.
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the binder makes `isPlaybackServiceConnected` false, so the next
            // `bindPlaybackService` binds again.
            isServiceBound = false;
            binder = null;
        }
    };

    private final DatabaseHandler databaseHandler;
    private List<Track> tracklist;

    public PlaybackViewModel(Application application) {
        super(application);
        databaseHandler = new DatabaseHandler(application);
    }

    private void releaseMediaController() {
        if (mediaController != null) {
            mediaController.unregisterCallback(mediaControllerCallback);
            mediaController = null;
        }
    }

    /**
     * Publishes the metadata and moves the queue offset to the new track's start;
     * `MediaMetadataCompat.getLong` gives 0 when the key is absent. The position LiveData jumps to
     * that offset at once.
     */
    private void setMediaMetadata(MediaMetadataCompat metadata) {
        mediaMetadataLiveData.setValue(metadata);

        if (metadata != null) {
            queuePosition = metadata
                    .getLong(QueueHelper.CUSTOM_METADATA_KEY_QUEUE_POSITION);
            realTimeQueuePositionLiveData.setValue(queuePosition);
        }
    }

    private void setPlaybackState(PlaybackStateCompat state) {
        // The running ticker is cancelled, the state is published and the position is computed
        // once; a new ticker is scheduled only while PLAYING, so paused or stopped states freeze
        // the shown position.
        cancelProgressUpdate();
        playbackStateLiveData.setValue(state);
        updateProgress();
        if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
            scheduleProgressUpdate();
        }
    }

    private void setQueue(List<MediaSessionCompat.QueueItem> queue) {
        queueLiveData.setValue(queue);

        // Queue length is the last item's queue offset plus its own duration. For example, an item
        // starting at 600000 ms and lasting 300000 ms gives 900000 ms. A null or empty queue gives
        // -1.
        long millis = -1;
        if (queue != null && !queue.isEmpty()) {
            MediaSessionCompat.QueueItem lastItem = queue.get(queue.size() - 1);
            millis = lastItem.getDescription().getExtras()
                    .getLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1)
                    + lastItem.getDescription().getExtras()
                    .getLong(QueueHelper.CUSTOM_METADATA_KEY_QUEUE_POSITION, -1);
        }
        queueDurationLiveData.setValue(millis);
    }

    public void setPlayOnReady(boolean playOnReady) {
        this.playOnReady = playOnReady;
    }

    public boolean isPlaybackServiceConnected() {
        return binder != null && isServiceBound;
    }

    public void bindPlaybackService() {
        if (!isPlaybackServiceConnected()) {
            Intent intent = new Intent(getApplication(), PlaybackService.class);
            getApplication().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Flags are cleared right here because an explicit unbind does not trigger
     * `onServiceDisconnected`.
     */
    public void unbindPlaybackService() {
        if (isPlaybackServiceConnected()) {
            getApplication().unbindService(serviceConnection);
            isServiceBound = false;
            binder = null;
        }
    }

    public List<Track> getTracklist() {
        return tracklist;
    }

    public void setTracklist(List<Track> tracklist, Context context) {
        // A null or empty list is rejected with `IllegalArgumentException`.
        if (tracklist == null || tracklist.isEmpty())
            throw new IllegalArgumentException();
        // An equal tracklist, as on activity re-creation, keeps the existing queue instead of
        // rebuilding it.
        if (!equalsTracklist(tracklist)) {
            this.tracklist = tracklist;
            setQueue(QueueHelper.convertTracklistToQueue(tracklist, databaseHandler, context));
        }
   }

    /**
     * Lists match when sizes agree and each position has the same id and the same `Class`
     * reference; `durationCoefficient` is not compared.
     */
    private boolean equalsTracklist(List<Track> tracklist) {
        if (this.tracklist == null || this.tracklist.size() != tracklist.size())
            return false;
        for (int i = 0; i < this.tracklist.size(); i++) {
            Track oldTrack = this.tracklist.get(i);
            Track newTrack = tracklist.get(i);
            if (oldTrack.getId() != newTrack.getId() || oldTrack.getType() != newTrack.getType())
                return false;
        }
        return true;
    }

    public void scheduleProgressUpdate() {
        // Any previous ticker is cancelled first so only one runs; after `onCleared` shuts the
        // executor down, nothing new is scheduled.
        cancelProgressUpdate();
        if (!executorService.isShutdown()) {
            scheduledProgressUpdate = executorService.scheduleAtFixedRate(
                    () -> uiHandler.post(this::updateProgress),
                    PROGRESS_UPDATE_INITIAL_INTERVAL,
                    PROGRESS_UPDATE_INTERVAL,
                    TimeUnit.MILLISECONDS);
        }
    }

    public void cancelProgressUpdate() {
        if (scheduledProgressUpdate != null) {
            // `cancel(false)` lets a tick already running finish, and a tick already posted to the
            // main thread may still run once.
            scheduledProgressUpdate.cancel(false);
        }
    }

    /**
     * While PLAYING, the elapsed time since the session's last update is scaled by playback speed
     * and added to the offsets. For example, offset 600000, position 15000, 2000 ms elapsed at
     * speed 1.0 gives 617000. A negative session position yields -1.
     */
    private void updateProgress() {
        PlaybackStateCompat state = playbackStateLiveData.getValue();

        if (state != null) {
            long realTimeQueuePosition = -1;

            if (state.getPosition() >= 0L) {
                long elapsed = state.getState() == PlaybackStateCompat.STATE_PLAYING
                        ? (long)((SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime())
                        * state.getPlaybackSpeed()) : 0L;
                realTimeQueuePosition = queuePosition + state.getPosition() + elapsed;
            }
            realTimeQueuePositionLiveData.setValue(realTimeQueuePosition);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        cancelProgressUpdate();
        // The ticker is cancelled before the executor shuts down, and the service is unbound
        // before the controller and database are released.
        executorService.shutdown();
        // A connection that came after the last onStop is still bound.
        unbindPlaybackService();
        releaseMediaController();
        databaseHandler.close();
    }
}
