/*
 * Plays a steady sine tone for the selected content's duration and tracks the playback position
 * and state for a media session. play() resolves the queue item through the MediaProvider and
 * requests audio focus. When focus is granted, configureAndPlay() fills a one-second stereo PCM
 * buffer, loops it on a static AudioTrack for the whole seconds remaining, and posts a finished
 * event on the handler. pause(), stop() and the finished event share playbackPosition, which
 * advances by the time elapsed since the last state change. Audio focus callbacks pause, duck or
 * resume through the same methods, and every state change is pushed to the optional
 * PlaybackListener.
 */
package ru.dravera.hpsp.playback.service;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import ru.dravera.hpsp.model.ProgramContent;
import ru.dravera.hpsp.playback.utils.MediaOutputControl;
import ru.dravera.hpsp.playback.utils.MediaProvider;

import static android.support.v4.media.session.PlaybackStateCompat.ACTION_PAUSE;
import static android.support.v4.media.session.PlaybackStateCompat.ACTION_PLAY;
import static android.support.v4.media.session.PlaybackStateCompat.ACTION_PLAY_PAUSE;
import static android.support.v4.media.session.PlaybackStateCompat.ACTION_STOP;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_NONE;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;

public class Playback {
    private static final String TAG = Playback.class.getSimpleName();

    private static final int CHANNELS_STEREO = 2;
    /**
     * Counts bytes per sample for buffer-size arithmetic; the AudioTrack itself is given
     * AudioFormat's own encoding constant.
     */
    private static final int ENCODING_PCM_16BIT = 2;
    private static final int SAMPLE_RATE_48 = 48000;
    /**
     * 48000 frames × 2 channels × 2 bytes = 192000 bytes, exactly one second of audio, which is
     * the region the track loops.
     */
    private static final int STATIC_BUFFER_LENGTH = SAMPLE_RATE_48 * CHANNELS_STEREO * ENCODING_PCM_16BIT;

    private enum State {
        RELEASED, PLAYING, PAUSED
    }

    public interface PlaybackListener {
        void onPlaybackStateChanged(Playback playback);
        void onPlaybackFinished();
        void onError(Exception e);
    }

    private final Context context;
    private final MediaProvider mediaProvider;
    private final AudioManager audioManager;
    /**
     * Stays null below Oreo, where requestAudioFocus and abandonAudioFocus pass the listener
     * directly instead.
     */
    private AudioFocusRequest focusRequest; /* Only for Oreo+ */
    private final PowerManager.WakeLock wakeLock;

    private final HandlerThread playbackThread = new HandlerThread("Playback.HandlerThread");
    /**
     * Created with no looper argument, so it is bound to the looper of the thread that constructs
     * Playback. Posted finished events, and focus callbacks on Oreo+, run there.
     */
    private final Handler playbackHandler = new Handler();
    private final LinearPCM linearPCM = new LinearPCM();
    private AudioTrack audioTrack;
    /** How much milliseconds to add to wakelock in addition to regular time */
    private static final long WAKELOCK_ADDITIONAL_TIMEOUT = 3000L;

    /** The current playback state. */
    private State playbackState;
    /** Last time when playback state was changed. */
    private long lastPlaybackStateUpdateTime;
    /** Playback position of current media file in milliseconds. */
    private long playbackPosition;

    /** The current media who we use for playback. */
    private ProgramContent currentMedia;
    /** Media id of the current media. */
    private String currentMediaId;

    /**
     * The listener can be swapped at any time; each notification reads it once into a local, so a
     * concurrent clear cannot cause a null dereference between the check and the call.
     */
    private final AtomicReference<PlaybackListener> playbackListener = new AtomicReference<>(null);

    /**
     * Set by a transient focus loss and by a delayed focus grant, and read by the AUDIOFOCUS_GAIN
     * branch to start playback. releaseResources clears both.
     */
    private boolean resumeOnFocusGain = false;
    private boolean playbackDelayed = false;
    private boolean pauseOnFocusLoss = true;
    private boolean isDucked = false;

    /** Accumulated difference between the expected and the actual time of the completion callback.
     *  It is subtracted from the delay of the next scheduled completion event. */
    private long completionCallbackDelayShift = 0L;

    private final static class Volume {
        public static final float VOLUME_NORMAL = 1f;
        public static final float VOLUME_DUCK = 0.2f;
    }


    /** The volume we set to the player.
     *  Works together with {@link #isDucked}. */
    private float volumeGain = Volume.VOLUME_NORMAL;

    /**
     * Reused by every configureAndPlay call; LinearPCM.generate refuses any buffer shorter than
     * one second of stereo 16-bit samples.
     */
    private byte[] pcmSampleBuffer = new byte[STATIC_BUFFER_LENGTH];

    /**
     * Keeps only the application context, so no shorter-lived context is retained. The initial
     * RELEASED notification finds no listener, because one can only be set after construction.
     */
    public Playback(Context context, MediaProvider mediaProvider) {
        this.context = context.getApplicationContext();
        this.mediaProvider = mediaProvider;

        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            throw new RuntimeException("System service [" + AudioManager.class.getName() + "] not found");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            // Declaring that the player pauses when ducked makes the system deliver duck events to
            // the listener instead of lowering the volume itself.
            focusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(pauseOnFocusLoss)
                    .setOnAudioFocusChangeListener(onAudioFocusChangeListener, playbackHandler)
                    .build();
        }

        final PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // A partial wake lock keeps the CPU running so the delayed finished event still fires
            // with the screen off. Being non-reference-counted, a single release() frees it
            // however many acquires came before.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.setReferenceCounted(false);
        } else {
            Log.w(TAG, "System service [" + PowerManager.class.getName() + "] not found");
            wakeLock = null;
        }

        setPlaybackState(State.RELEASED);
    }

    /**
     * Returns status of playback.
     */
    public int getState() {
        switch (playbackState) {
            case PLAYING:
                return STATE_PLAYING;
            case PAUSED:
                return STATE_PAUSED;
            case RELEASED:
                // Released with media still selected reports STOPPED; released with no media reports
                // NONE.
                return currentMediaId != null ? STATE_STOPPED : STATE_NONE;
            default:
                return STATE_NONE;
        }
    }

    private PlaybackListener getPlaybackListener() {
        return playbackListener.get();
    }

    public void setPlaybackListener(PlaybackListener listener) {
        playbackListener.set(listener);
    }

    public long getPlaybackStateUpdateTime() {
        return lastPlaybackStateUpdateTime;
    }

    /**
     * STOP and PLAY_PAUSE are always offered; PAUSE replaces PLAY only while the state is PLAYING.
     */
    public long getAvailableActions() {
        return playbackState == State.PLAYING
                ? ACTION_STOP | ACTION_PAUSE | ACTION_PLAY_PAUSE
                : ACTION_STOP | ACTION_PLAY | ACTION_PLAY_PAUSE;
    }

    private void setPlaybackState(final State state) {
        Log.v(TAG, String.format("setPlaybackState() old=%s, new=%s", this.playbackState, state));
        this.playbackState = state;
        // pause() and onPlaybackFinished measure elapsed playback from this timestamp, so every
        // transition into PLAYING must pass through here. The listener is then called
        // synchronously on the caller's thread.
        this.lastPlaybackStateUpdateTime = SystemClock.elapsedRealtime();
        final PlaybackListener listener = getPlaybackListener();
        if (listener != null) {
            listener.onPlaybackStateChanged(this);
        }
    }

    private boolean isMediaChanged(final String mediaId) {
        return !TextUtils.equals(currentMediaId, mediaId);
    }

    /**
     * Play some media file.
     *
     * @param queueItem media item to play.
     */
    public void play(final MediaSessionCompat.QueueItem queueItem) {
        if (queueItem == null) {
            throw new IllegalArgumentException("queueItem = null");
        }

        final String mediaId = queueItem.getDescription().getMediaId();
        Log.v(TAG, String.format("play() with mediaId=%s", mediaId));

        final boolean mediaChanged = isMediaChanged(mediaId);
        Log.v(TAG, "isMediaChanged=" + mediaChanged);

        if (!mediaChanged && playbackState == State.PLAYING) {
            // Already playing it: a second start would keep a stale position and add a second
            // finished event.
            return;
        }

        // stop() releases the old track and resets the position before the new media is resolved.
        // If the provider returns null, currentMediaId becomes null and the error branch below
        // runs.
        if (mediaChanged) {
            stop();
            currentMedia = mediaProvider.getFromDescription(queueItem.getDescription());
            currentMediaId = currentMedia != null ? mediaId : null;
            resetPlaybackPosition();
        } else {
            /** If queue still contains an object and it is already playing to its end,
             *  reset its playback position and play from start. This state occurs if we
             *  press the Play button after the playback of last media file finishes. */
            final boolean playToEnd = playbackPosition >= durationInMilliseconds(currentMedia);
            if (playToEnd) {
                resetPlaybackPosition();
            }
        }

        if (currentMediaId == null) {
            onError(new Exception("currentMediaId = null"));
            return;
        }

        /** Request focus in OS and start or resume playback. */
        final int audioFocusRequest = requestAudioFocus();
        // GRANTED plays at once. DELAYED only raises playbackDelayed, so isPlaying() reports true
        // until AUDIOFOCUS_GAIN starts playback. Any other result leaves the state unchanged.
        if (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            configureAndPlay();
        } else if (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
            Log.v(TAG, "Playback delayed");
            playbackDelayed = true;
        } else {
            Log.w(TAG, "Failed to get audio focus");
        }
    }

    private long durationInMilliseconds(final ProgramContent mediaFile) {
        return TimeUnit.SECONDS.toMillis(mediaFile.getDuration());
    }

    private void configureAndPlay() {
        Log.v(TAG, "configureAndPlay()");

        // Output routing is forced before any data is written, on every start and resume.
        MediaOutputControl.forceHeadphonesOutput();

        /** Resume playback from the stored position. */
        final long duration = durationInMilliseconds(currentMedia);
        // Example: duration 90 s and position 30500 ms give playbackLength 59500, loopCount 59 and
        // a wake lock of 62500 ms. Fractional seconds are dropped from the loop count.
        final long playbackLength = Math.max(0, duration - playbackPosition);
        Log.v(TAG, "playbackLength=" + playbackLength);

        /** Acquires the wakelock with some extra time after playback is supposed to stop. */
        acquireWakelock(playbackLength + WAKELOCK_ADDITIONAL_TIMEOUT);

        long operationTime = 0L;
        final int loopCount = (int) TimeUnit.MILLISECONDS.toSeconds(playbackLength);
        // Under one second left, nothing is played and operationTime stays 0. The delay computed
        // below then goes far negative and is clamped to 0, so the finished event fires at once.
        if (loopCount > 0) {
            Log.v(TAG, "loopCount=" + loopCount);
            if (!isPlayerInitialized()) {
                initializePlayer();
            }
            // The content's frequency value is divided by 100 before it is used as the tone
            // frequency in hertz. The resulting waveform is the same at every position, so
            // resuming only needs the remaining length, not an offset.
            final int bytesGenerated = linearPCM.generate(CHANNELS_STEREO,
                    SAMPLE_RATE_48,
                    (float) currentMedia.getFrequency() / 100,
                    ENCODING_PCM_16BIT,
                    pcmSampleBuffer);
            final int bytesWritten = audioTrack.write(pcmSampleBuffer, 0, bytesGenerated);
            if (bytesWritten < 0) {
                onError(new Exception("Error occurred on write"));
                return;
            }
            if (bytesWritten < bytesGenerated) {
                Log.w(TAG, "Not all bytes supplied to audioTrack");
            }

            // Loop points are in frames: 0 to 48000 covers the whole one-second buffer. Playback
            // ends when the scheduled finished event pauses the track, not when the loop count
            // runs out.
            audioTrack.reloadStaticData();
            audioTrack.setLoopPoints(0, SAMPLE_RATE_48, loopCount);
            audioTrack.play();
            operationTime = SystemClock.elapsedRealtime();
            setPlaybackState(State.PLAYING);
        }

        /** Start the scheduler to send an event when playback ends. */
        schedulePlaybackFinishedEvent(playbackLength - completionCallbackDelayShift - (SystemClock.elapsedRealtime() - operationTime));
    }

    public void setVolume(float volume) {
        // Clamps to the range 0 to 1, so 1.5 becomes 1 and -0.2 becomes 0. The stored value is
        // reapplied when a new track is created and when ducking ends.
        volumeGain = Math.min(Math.max(volume, 0f), Volume.VOLUME_NORMAL);
        setPlayerVolume(volumeGain);
    }

    /**
     * With no track this does nothing, but volumeGain still holds the level for the next
     * initializePlayer.
     */
    private void setPlayerVolume(float volume) {
        if (audioTrack != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                audioTrack.setVolume(volume);
            } else {
                audioTrack.setStereoVolume(volume, volume);
            }
        }
    }

    private void cancelPlaybackFinishedEvent() {
        // Passing null removes every pending callback and message on this handler, which includes
        // the posted finished event.
        playbackHandler.removeCallbacksAndMessages(null);
    }

    private void schedulePlaybackFinishedEvent(final long eventDelay) {
        playbackHandler.postDelayed(this::onPlaybackFinished, eventDelay < 0 ? 0 : eventDelay);
    }

    private void onPlaybackFinished() {
        final long elapsed = SystemClock.elapsedRealtime() - lastPlaybackStateUpdateTime;

        Log.v(TAG, "onPlaybackFinished() after " + elapsed + " ms.");

        /** Counting the misses of completion callbacks and accumulating shift. */
        final long duration = durationInMilliseconds(currentMedia);
        // Adds how late the callback ran. Example: position 0, elapsed 60040 ms, duration 60000 ms
        // gives a shift of +40, so the next finished event is scheduled 40 ms earlier. Under one
        // second left nothing plays, the last state change is older, and no shift is measured.
        if (playbackState == State.PLAYING) {
            completionCallbackDelayShift += (playbackPosition + elapsed - duration);
        }

        Log.v(TAG, "duration=" + duration + ", elapsed=" + elapsed + ", delta=" + completionCallbackDelayShift);

        /** Assume that we reached the end of the stream. */
        playbackPosition = duration;

        /** Release audio focus and resources when playback is complete. */
        abandonAudioFocus();
        // pause() adds the elapsed time, overshoots the duration, clamps back to it and sets
        // PAUSED. The track is kept, the wake lock is released, and the listener below already
        // sees the PAUSED state. A later play() of the same media then restarts from zero.
        pause();

        final PlaybackListener listener = getPlaybackListener();
        if (listener != null) {
            listener.onPlaybackFinished();
        }
    }

    private void onError(Exception exception) {
        /** Something went wrong, so fully stop playback. */
        stop();
        final PlaybackListener listener = getPlaybackListener();
        if (listener != null) {
            listener.onError(exception);
        }
    }

    private boolean isPlayerInitialized() {
        return audioTrack != null;
    }

    private boolean isPlayerReady() {
        // A track whose native setup failed reports a state other than STATE_INITIALIZED and is
        // never paused or stopped.
        return isPlayerInitialized() && audioTrack.getState() == AudioTrack.STATE_INITIALIZED;
    }

    public void skipTo(long positionInMilliseconds) {
        Log.v(TAG, "skipTo() positionInMs=" + positionInMilliseconds);
        throw new RuntimeException("Not implemented");
    }

    public boolean isPlaying() {
        // Also true while waiting for delayed focus or for a resume after a transient loss, so
        // pause() and stop() still clear those pending starts.
        return playbackDelayed || resumeOnFocusGain || playbackState == State.PLAYING;
    }

    public void pause() {
        Log.v(TAG, "pause()");
        cancelPlaybackFinishedEvent();
        if (isPlaying()) {
            pausePlayer();

            final long duration = durationInMilliseconds(currentMedia);
            // Advances the position by the time since the last state change, which is the start of
            // playback; a pending resume or delayed start has played nothing since its pause.
            if (playbackState == State.PLAYING) {
                playbackPosition += (SystemClock.elapsedRealtime() - lastPlaybackStateUpdateTime);
            }
            /** Do not go beyond the end of the media. */
            if (playbackPosition > duration) {
                playbackPosition = duration;
            }

            setPlaybackState(State.PAUSED);
        }
        // The track is kept so that a resume can rewrite its static buffer without creating a new
        // one. The wake lock and the pending-start flags are always dropped here, even when
        // nothing was playing.
        releaseResources(false);
    }

    public long getPlaybackPosition() {
        return playbackPosition;
    }

    private void pausePlayer() {
        Log.v(TAG, "pausePlayer()");
        if (isPlayerReady()) {
            audioTrack.pause();
        }
    }

    public void stop() {
        Log.v(TAG, "stop()");
        abandonAudioFocus();
        cancelPlaybackFinishedEvent();

        // Once already RELEASED with no pending start, a repeated stop only gives up focus and
        // cancels the event. It resets nothing and sends no duplicate state notification.
        if (isPlaying() || playbackState != State.RELEASED) {
            stopPlayer();
            resetPlaybackPosition();
            releaseResources(true);
            setPlaybackState(State.RELEASED);
        }
    }

    private void stopPlayer() {
        Log.v(TAG, "stopPlayer()");
        if (isPlayerReady()) {
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.stop();
        }
    }

    private void resetPlaybackPosition() {
        Log.v(TAG, "resetPlaybackPosition()");
        // With media selected, the position restarts at 0; with none, -1 marks that no position
        // exists.
        playbackPosition = currentMediaId != null ? 0 : -1;
    }

    public void release() {
        Log.v(TAG, "release()");
        // Unlike stop(), the RELEASED notification here is sent even when stop() found nothing to
        // do.
        stop();
        releaseResources(true);
        setPlaybackState(State.RELEASED);
    }

    private void acquireWakelock(final long timeoutInMs) {
        Log.v(TAG, "acquireWakelock() for timeout=" + timeoutInMs);
        if (wakeLock != null) {
            wakeLock.acquire(timeoutInMs);
        }
    }

    private void releasePlayer() {
        Log.v(TAG, "releasePlayer()");
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    private void releaseResources(final boolean releasePlayer) {
        Log.v(TAG, "releaseResources() with player=" + releasePlayer);
        if (releasePlayer) {
            releasePlayer();
        }
        resumeOnFocusGain = false;
        playbackDelayed = false;
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.v(TAG, "Release wakelock");
            wakeLock.release();
        }
    }

    private void initializePlayer() {
        Log.v(TAG, "initializePlayer()");
        // The buffer size equals one second of data, and static mode plays the single written
        // buffer, which setLoopPoints then repeats.
        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                SAMPLE_RATE_48,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                STATIC_BUFFER_LENGTH,
                AudioTrack.MODE_STATIC
        );

        setPlayerVolume(volumeGain);
    }

    private final AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = (focusChange) -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.v(TAG, "AUDIOFOCUS_GAIN");
                if (playbackDelayed || resumeOnFocusGain) {
                    resumeOnFocusGain = false;
                    playbackDelayed = false;
                    // Resumes from the stored position: playbackLength is recomputed from it, and
                    // a new finished event is scheduled.
                    configureAndPlay();
                }
                if (isDucked) {
                    isDucked = false;
                    setPlayerVolume(volumeGain);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.v(TAG, "AUDIOFOCUS_LOSS");
                // A permanent loss clears any pending resume, so focus regained later will not
                // restart playback on its own.
                resumeOnFocusGain = false;
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.v(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                if (!pauseOnFocusLoss) {
                    if (isPlaying()) {
                        isDucked = true;
                        // The ducked level never exceeds the user's volume: with volumeGain 0.1 it
                        // stays at 0.1, not 0.2.
                        setPlayerVolume(Math.min(volumeGain, Volume.VOLUME_DUCK));
                    }
                    break;
                }
                // falls through: handled as a transient loss when pausing on focus loss
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.v(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                if (playbackState != State.PAUSED) {
                    pause();
                    // Set after pause(), because pause() calls releaseResources, which clears this
                    // flag; setting it earlier would lose it.
                    resumeOnFocusGain = true;
                }
                break;
        }
    };

    private int requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return audioManager.requestAudioFocus(focusRequest);
        } else {
            // Below Oreo the listener is registered directly on the music stream, and no
            // delayed-gain option is passed.
            return audioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private int abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            // Callers ignore this result; giving up focus is a best-effort step before pausing or
            // stopping.
            return audioManager.abandonAudioFocus(onAudioFocusChangeListener);
        }
    }


    private class LinearPCM {
        /**
         * Generates Linear PCM data.
         * @param channels number of channels
         * @param sampleRate current sample rate
         * @param frequency needed frequency
         * @param encoding data encoding
         * @param buffer preallocated buffer
         * @return number of bytes in generated buffer
         */
        private int generate(int channels, int sampleRate, float frequency, int encoding, byte[] buffer) {
            final int requiredBufferSize = channels * sampleRate * encoding;
            if (buffer.length < requiredBufferSize) {
                throw new IllegalArgumentException("Too small buffer, required " + requiredBufferSize + " bytes");
            }
            final int amplitude = Short.MAX_VALUE;
            // Radians advanced per frame. Example: 440 Hz at 48000 Hz is about 0.0576 rad per
            // frame. The one-second loop joins without a phase jump only when the frequency is a
            // whole number of cycles per second.
            final double angularFrequency = 2.0 * Math.PI * frequency / sampleRate;
            int offset = 0;
            for (int i = 0; i < sampleRate; i++) {
                final double currentAngle = angularFrequency * i;
                final int sample = (int) (amplitude * Math.sin(currentAngle));
                final byte low = (byte) (sample & 0xff);
                // The unsigned shift followed by the byte cast keeps bits 8–15 for negative
                // samples too; -1 yields the bytes 0xFF and 0xFF.
                final byte high = (byte) (sample >>> 8);
                /* The same 16-bit little-endian sample goes to both stereo channels. */
                buffer[offset++] = low;
                buffer[offset++] = high;
                buffer[offset++] = low;
                buffer[offset++] = high;
            }
            // Returns the size required by the format rather than the buffer length, so a larger
            // buffer is only partly written.
            return requiredBufferSize;
        }
    }

    public float getPlaybackSpeed() {
        // The rate never varies; session state builders receive 1.0 in every state.
        return 1.0f;
    }
}
