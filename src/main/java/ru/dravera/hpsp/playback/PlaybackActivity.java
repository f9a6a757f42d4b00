/*
 * Shows the player screen for a tracklist passed in the intent and drives playback through
 * `PlaybackViewModel`. `onCreate` wires the views and builds a quit confirmation dialog. It then
 * observes the view model's LiveData for the session token, playback state, metadata, queue
 * duration and real-time position, and updates the buttons, labels and progress wheel from them.
 * The service is bound in `onStart` and unbound in `onStop`. Once a token arrives, a
 * `MediaControllerCompat` is attached to the activity, and every transport command from the
 * buttons, back key or media keys goes through it and is skipped while none is attached.
 */
package ru.dravera.hpsp.playback;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import ru.dravera.hpsp.R;
import ru.dravera.hpsp.YandexAppMetricaAccessor;
import ru.dravera.hpsp.model.ProgressWheel;
import ru.dravera.hpsp.playback.utils.DurationFormat;

public class PlaybackActivity extends AppCompatActivity {
    private static final String TAG = "PlaybackActivity";
    /**
     * Intent extra key for a parcelable `ArrayList` of `Track`; if the view model has no tracklist
     * and this extra is absent, the activity finishes.
     */
    public static final String EXTRA_TRACKLIST = "ru.dravera.hpsp.EXTRA_TRACKLIST";

    private ProgressWheel progressWheel;
    private TextView frequencyText;
    private Button playButton;
    private Button pauseButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView programTitleText;
    private TextView playbackStateText;

    private AlertDialog quitDialog;
    private PlaybackViewModel viewModel;
    /**
     * Total queue length in milliseconds as last observed, or -1 when unknown; the position
     * observer reads it to scale the progress wheel.
     */
    private long queueDuration;
    /**
     * True only on a first launch, so only that launch asks the view model to start playing once
     * the service connects.
     */
    private boolean playOnServiceReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_play);

        // `savedInstanceState` is null only on a fresh start; a re-created activity leaves this
        // false and `setPlayOnReady(false)` below clears any pending auto-play.
        if (savedInstanceState == null)
            playOnServiceReady = true;

        progressWheel = findViewById(R.id.progressBarTwo);
        frequencyText = findViewById(R.id.frequencyText);
        playButton = findViewById(R.id.buttonPlay);
        pauseButton = findViewById(R.id.buttonPause);
        currentTimeText = findViewById(R.id.currentTime);
        totalTimeText = findViewById(R.id.totalTime);
        programTitleText = findViewById(R.id.playNameCure);
        playbackStateText = findViewById(R.id.playbackState);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        // Built once and reused by `onBackPressed`. "Yes" stops the session, reports
        // `StopPlayback` to both analytics reporters and finishes. "No" just closes the dialog,
        // leaving playback paused by `onBackPressed`.
        quitDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.quit))
                .setMessage(getResources().getString(R.string.playback_quit_dialog))
                .setPositiveButton(android.R.string.yes, (DialogInterface dialog, int which) -> {
                    MediaControllerCompat.TransportControls transportControls = getMediaTransportControls();
                    if (transportControls != null)
                        transportControls.stop();
                    firebaseAnalytics.logEvent("StopPlayback", null);
                    YandexAppMetricaAccessor.reportEvent("StopPlayback", null);
                    finish();
                })
                .setNegativeButton(android.R.string.no, null)
                .create();

        // Both buttons stay disabled until the first non-null playback state reaches the observer
        // below.
        playButton.setEnabled(false);
        playButton.setOnClickListener((View view) -> {
            MediaControllerCompat.TransportControls transportControls = getMediaTransportControls();
            if (transportControls != null)
                transportControls.play();
        });

        pauseButton.setEnabled(false);
        pauseButton.setOnClickListener((View view) -> {
            MediaControllerCompat.TransportControls transportControls = getMediaTransportControls();
            if (transportControls != null)
                transportControls.pause();
        });

        viewModel = ViewModelProviders.of(this).get(PlaybackViewModel.class);

        // Observe models
        viewModel.mediaSessionTokenLiveData.observe(this, token -> {
            // Attaching the controller to the activity is what lets `getMediaControllerCompat`
            // find it; a failure is only printed, leaving whatever controller was attached before.
            if (token != null) {
                try {
                    MediaControllerCompat.setMediaController(this, new MediaControllerCompat(this, token));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        viewModel.playbackStateLiveData.observe(this, state -> {
            if (state != null) {
                playbackStateText.setText(playbackStateToString(state.getState()));
                // Play is enabled for none, stopped, paused and error, and disabled for playing.
                // Other states, such as buffering or connecting, keep its previous setting. For
                // example, PAUSED enables play and disables pause.
                switch (state.getState()) {
                    case PlaybackStateCompat.STATE_NONE:
                    case PlaybackStateCompat.STATE_STOPPED:
                    case PlaybackStateCompat.STATE_PAUSED:
                        playButton.setEnabled(true);
                        break;
                    case PlaybackStateCompat.STATE_PLAYING:
                        playButton.setEnabled(false);
                        break;
                    case PlaybackStateCompat.STATE_ERROR:
                        showErrorToast(state.getErrorMessage());
                        playButton.setEnabled(true);
                }
                // Pause always takes the inverse of play, so the two never have the same enabled
                // state while a state is known; a null state disables both.
                pauseButton.setEnabled(!playButton.isEnabled());
            } else {
                pauseButton.setEnabled(false);
                playButton.setEnabled(false);
            }
        });

        viewModel.mediaMetadataLiveData.observe(this, metadata -> {
            if (metadata != null) {
                // The album is shown as the program title and the title as the frequency label;
                // "?" marks a missing key and "-" marks no metadata at all.
                String album = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
                String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                programTitleText.setText(album != null ? album : "?");
                frequencyText.setText(title != null ? title : "?");
            } else {
                programTitleText.setText("-");
                frequencyText.setText("-");
            }
        });

        viewModel.queueDurationLiveData.observe(this, millis -> {
            // A null duration maps to -1, the same unknown marker the view model emits for an
            // empty queue.
            queueDuration = millis != null ? millis : -1;
            totalTimeText.setText(queueDuration != -1 ? DurationFormat.fromMilliseconds(queueDuration) : "?");
        });

        viewModel.realTimeQueuePositionLiveData.observe(this, millis -> {
            long progress = millis != null ? millis : -1;
            currentTimeText.setText(progress != -1 ? DurationFormat.fromMilliseconds(progress) : "?");
            // The wheel takes degrees, so the position fraction is scaled by 360. For example,
            // 90000 ms of 360000 ms gives 0.25 × 360 = 90. The float cast avoids integer division,
            // and an unknown position or duration shows 0.
            progressWheel.setProgress((progress != -1 && queueDuration != -1) ? (int) ((float) progress / queueDuration * 360) : 0);
        });

        // If tracklist not set, take it from the intent
        if (viewModel.getTracklist() == null) {
            List<Track> tracklist = getIntent().getParcelableArrayListExtra(EXTRA_TRACKLIST);
            // `finish()` does not leave `onCreate`, so `setPlayOnReady` below still runs in this
            // case.
            if (tracklist == null) {
                finish();
            } else {
                viewModel.setTracklist(tracklist, this);
            }
        }

        // Set here, before `onStart` binds, so the flag is in place when the view model handles
        // the service connection.
        viewModel.setPlayOnReady(playOnServiceReady);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding runs each time the activity becomes visible; the view model skips it while a
        // connection is already up.
        viewModel.bindPlaybackService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        viewModel.unbindPlaybackService();
    }

    @Override
    protected void onDestroy() {
        // A quit dialog still showing would outlive its window.
        quitDialog.dismiss();
        super.onDestroy();
    }

    private void showQuitDialog() {
        quitDialog.show();
    }

    /**
     * Safe to call from any thread: off the main looper it re-posts itself with `runOnUiThread`. A
     * null message falls back to a fixed text.
     */
    private void showErrorToast(CharSequence text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(this, text == null ? "Ошибка службы воспроизведения" : text, Toast.LENGTH_SHORT).show();
        } else {
            runOnUiThread(() -> showErrorToast(text));
        }
    }

    private MediaControllerCompat getMediaControllerCompat() {
        return MediaControllerCompat.getMediaController(this);
    }

    /**
     * Returns null until the token observer has attached a controller, so every caller checks for
     * null before sending a command.
     */
    private MediaControllerCompat.TransportControls getMediaTransportControls() {
        MediaControllerCompat mediaControllerCompat = getMediaControllerCompat();
        return mediaControllerCompat != null ? mediaControllerCompat.getTransportControls() : null;
    }

    @Override
    public void onBackPressed() {
        MediaControllerCompat.TransportControls transportControls = getMediaTransportControls();
        if (transportControls != null)
            transportControls.pause();
        showQuitDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed and trigger nothing here.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
        }
        // From Lollipop on, default key handling is used; on older releases, media keys are
        // forwarded to the controller by hand below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                // The key counts as handled even when no controller is attached yet.
                MediaControllerCompat mediaControllerCompat = getMediaControllerCompat();
                if (mediaControllerCompat != null)
                    mediaControllerCompat.dispatchMediaButtonEvent(event);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Converts a `PlaybackStateCompat` code into the status label. Codes without a case here, such
     * as fast forwarding or skipping, become "UNKNOWN".
     */
    private String playbackStateToString(int state) {
        String ret;
        switch (state) {
            case PlaybackStateCompat.STATE_NONE:
                ret = "NONE";
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                ret = "BUFFERING";
                break;
            case PlaybackStateCompat.STATE_CONNECTING:
                ret = "CONNECTING";
                break;
            case PlaybackStateCompat.STATE_ERROR:
                ret = "ERROR";
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                ret = "PAUSED";
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                ret = "PLAYING";
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                ret = "STOPPED";
                break;
            default:
                ret = "UNKNOWN";
        }
        return ret;
    }
}
