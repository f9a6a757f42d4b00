/*
 * Runs audio playback as an Android service that ties together a QueueManager holding the list, a
 * Playback that plays one item at a time, and a MediaSessionCompat that receives transport
 * controls and media buttons. Session callbacks drive the queue and the player. Player callbacks
 * move to the next item and republish state. Queue callbacks push metadata, queue and title into
 * the session. updatePlaybackState is the only place that sets the session's PlaybackStateCompat
 * and posts notification 1, and it needs notificationManager, so startService() must run before
 * playback reaches the playing or paused state.
 */
package ru.dravera.hpsp.playback.service;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import java.util.List;

import ru.dravera.hpsp.R;
import ru.dravera.hpsp.playback.PlaybackActivity;
import ru.dravera.hpsp.playback.utils.MediaProvider;
import ru.dravera.hpsp.playback.utils.QueueHelper;

public class PlaybackService extends Service {
  private static final String TAG =  PlaybackService.class.getSimpleName();
  private static final int DELAYED_STOP_DELAY = 1000; // in ms
  private static final String NOTIFICATION_CHANNEL_ID = "ru.dravera.hpspPlaybackChannel";

  private MediaSessionCompat mediaSession;
  private Playback playback;
  private QueueManager queueManager;
  /**
   * Posts to the main thread; scheduleStop and onDestroy clear all its callbacks, so at most one
   * delayed stop is pending.
   */
  private final Handler delayedStopHandler = new Handler(Looper.getMainLooper());
  private final Binder binder = new Binder();
  private final PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
  private Intent startServiceIntent;
  /**
   * Stays null until startService() runs, and is reset to null there if the system refuses
   * foreground.
   */
  private Notification foregroundNotification = null;
  /**
   * Assigned only in startService(), which also creates the channel that every notification here
   * uses on API 26 and later.
   */
  private NotificationManager notificationManager;

  /**
   * mediaSession is created in onCreate, so this works only after the service has been created.
   */
  public MediaSessionCompat.Token getMediaSessionToken() {
    return mediaSession.getSessionToken();
  }

  @Override
  public void onCreate() {

    Log.v(TAG, "onCreate()");
    super.onCreate();

    queueManager = new QueueManager();
    // Keeps the session in step with the queue: each move of the current position becomes session
    // metadata, and each new list becomes the session queue and title.
    queueManager.setOnQueueChangeListener(new QueueManager.OnQueueChangeListener() {
      @Override
      public void onCurrentItemChanged(int index, MediaSessionCompat.QueueItem item) {
        Log.v(TAG, "QueueManager onCurrentItemChanged()");
        MediaMetadataCompat metadata = QueueHelper.convertDescriptionToMetadata(item.getDescription());
        mediaSession.setMetadata(metadata);
      }

      @Override
      public void onQueueChanged(String title, List<MediaSessionCompat.QueueItem> queue) {
        Log.v(TAG, "QueueManager onQueueChanged()");
        mediaSession.setQueueTitle(title);
        mediaSession.setQueue(queue);
      }
    });

    playback = new Playback(PlaybackService.this, new MediaProvider(PlaybackService.this));
    playback.setPlaybackListener(new Playback.PlaybackListener() {
      @Override
      public void onPlaybackStateChanged(Playback playback) {
        Log.v(TAG, "Playback onPlaybackStateChanged()");
        updatePlaybackState(null);
      }

      @Override
      public void onPlaybackFinished() {
        Log.v(TAG, "Playback onPlaybackFinished()");
        // hasNext() guarantees that current + 1 is in range, so skip(1) here never wraps to 0; -1
        // would come back only for a null queue.
        if (queueManager.hasNext()) {
          Log.v(TAG, "Queue manager has next item");
          int index = queueManager.skip(1);
          if (index != -1) {
            playback.play(queueManager.getCurrentItem());
          }
        } else {
          Log.v(TAG, "Queue is finished");
          // Leaves foreground and removes its notification, but keeps the queue and the service,
          // so a later onPlay restarts from index 0 through the check below.
          stopForeground(true);
        }
      }

      @Override
      public void onError(Exception e) {
        // The message turns the published state into STATE_ERROR.
        updatePlaybackState(e.getMessage());
      }
    });

    mediaSession = new MediaSessionCompat(PlaybackService.this, TAG + ".MediaSessionCompat");
    // Without these flags the session would not receive media button events or transport control
    // calls.
    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    mediaSession.setCallback(new MediaSessionCompat.Callback() {
      @Override
      public void onPlay() {
        Log.v(TAG, "MediaSession onPlay()");
        super.onPlay();

        // hasNext() is also false while the last item is current, so only a last item played to
        // its end restarts the queue from index 0; one paused before its end resumes.
        MediaSessionCompat.QueueItem last = queueManager.getCurrentItem();
        if (!queueManager.hasNext() && (last == null || playback.getPlaybackPosition()
                >= last.getDescription().getExtras().getLong(MediaMetadataCompat.METADATA_KEY_DURATION))) {
          Log.v(TAG, "Queue seems to be finished, resetting");
          queueManager.setCurrentIndex(0);
        }

        MediaSessionCompat.QueueItem item = queueManager.getCurrentItem();
        if (item != null) {
          mediaSession.setActive(true);
          playback.play(item);

          // startForeground here and update notification then
          Log.v(TAG, "Start foreground service");
          // foregroundNotification is set only by startService(), and kept only where it could start
          // foreground, so foreground is entered here only after that call.
          if (foregroundNotification != null) {
            startForeground(1, foregroundNotification);
            // Republishes so the posted notification shows the current item and the playing state.
            updatePlaybackState(null);
          }
        } else {
          Log.v(TAG, "Nothing to play");
        }
      }

      @Override
      public void onPause () {
        Log.v(TAG, "MediaSession onPause()");
        super.onPause();
        // Pausing leaves foreground untouched; only onStop and the end of the queue call
        // stopForeground.
        mediaSession.setActive(false);
        playback.pause();
      }

    @Override
    public void onStop () {
      Log.v(TAG, "MediaSession onStop()");
      super.onStop();
      mediaSession.setActive(false);
      playback.stop();
      // Selecting index 0 while the queue still exists sends the first item's metadata to the
      // session; after clearQueue every index is rejected, so no current item remains.
      queueManager.setCurrentIndex(0);
      queueManager.clearQueue();
      stopForeground(true);
      // The service stops about one second later unless playback has started again by then.
      scheduleStop();
    }
  });

    // Publish the initial state
    updatePlaybackState(null);
  }

  public void startService() {
    // Targets this same class, so the service becomes started and not only bound, and it keeps
    // running until stopSelf().
    startServiceIntent = new Intent(getApplicationContext(), PlaybackService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        startForegroundService(startServiceIntent);
      } catch (Exception e) {
        // On API 31 and later a refused background start is swallowed; any other exception is
        // rethrown. The SDK check comes first because that exception class exists only from API
        // 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e instanceof ForegroundServiceStartNotAllowedException) {
          // app in background tried to startForegroundService
        }
        else {
          throw e;
        }
      }
    } else {
      startService(startServiceIntent);
    }
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createNotificationChannel();
    }
    // A plain notification with no item, used only to enter foreground.
    foregroundNotification = createNotification();
    try {
      startForeground(1, foregroundNotification);
    } catch (IllegalStateException e) {
      // Refused in the background as startForegroundService() above is; the service then stays in
      // the background and onPlay() does not try again.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e instanceof ForegroundServiceStartNotAllowedException) {
        foregroundNotification = null;
      } else {
        throw e;
      }
    }
  }

  /**
   * Hands bound clients in the same process the service instance itself.
   */
  public class Binder extends android.os.Binder {
    public PlaybackService getService() {
      return PlaybackService.this;
    }
  }

  public PlaybackService() {
  }


  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Enters foreground at once on every start command, as a service started with
    // startForegroundService must. It uses the current session state and no item.
    startForeground(1, createNotification(mediaSession.getController().getPlaybackState(), null));
    Log.v(TAG, "onStartCommand() intent=" + intent);
    if (intent == null) {
      // restarted by system after it killed the service
      Log.v(TAG, "Restarted by system after kill");
    } else {
      // Passes media-button key events in the intent to the session callback above.
      MediaButtonReceiver.handleIntent(mediaSession, intent);
    }
    // START_STICKY lets the system recreate the service after a kill, which is when the intent
    // above arrives as null.
    return START_STICKY;

  }

  private void createNotificationChannel() {
    // Creating it again is skipped when a channel with this id already exists.
    if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) != null) {
      // already created
      return;
    }

    NotificationChannel notificationChannel = new NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Media playback",
            NotificationManager.IMPORTANCE_LOW
    );
    notificationChannel.setDescription("Media playback controls");
    notificationChannel.setShowBadge(false);
    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    notificationManager.createNotificationChannel(notificationChannel);
  }

  private Notification createNotification() {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setContentTitle(getString(R.string.app_name));
    Intent intent = new Intent(this, PlaybackActivity.class);
    PendingIntent pendingIntent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // we need this to redirect to activity from the service
      pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
    } else {
      pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }
    builder.setContentIntent(pendingIntent);
    return builder.build();
  }

  private void scheduleStop() {
    // Clears any earlier pending stop, so repeated onStop calls restart the one-second wait and do
    // not stack.
    delayedStopHandler.removeCallbacksAndMessages(null);
    delayedStopHandler.postDelayed(() -> {
      // Checked when the delay fires, so playback started within that second keeps the service
      // alive.
      if (playback.isPlaying()) {
        Log.v(TAG, "Playback in progress, cancelling stop");
      } else {
        Log.v(TAG, "Stop self");
        stopSelf();
      }
    }, DELAYED_STOP_DELAY);
  }


  private Notification createNotification(PlaybackStateCompat playbackState, MediaSessionCompat.QueueItem queueItem) {
    Intent intent = new Intent(getApplicationContext(), PlaybackActivity.class);
    PendingIntent pendingIntent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);
    } else {
    pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setContentTitle(getString(R.string.app_name))
            .setContentIntent(pendingIntent)
            .setOngoing(playbackState != null && playbackState.getState() == PlaybackStateCompat.STATE_PLAYING);

    if (queueItem != null) { // Add metadata if there's an item
      MediaDescriptionCompat description = queueItem.getDescription();
      // Missing album or title falls back to the fixed placeholder strings below.
      Bundle extras = description.getExtras();
      String album = extras.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
      CharSequence title = description.getTitle();
      builder
              .setContentTitle(title == null ? "Untitled song" : title)
              .setContentText(album == null ? "Untitled album" : album);
    }

    return builder.build();
  }

  public void updatePlaybackState(String error) {
    Log.v(TAG, "updatePlaybackState()");
    // The player's state is used unless an error message is passed in, which overrides it with
    // STATE_ERROR.
    int state = playback.getState();
    if (error != null) {
      playbackStateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, error);
      state = PlaybackStateCompat.STATE_ERROR;
    } else {
      // The builder is reused, so an earlier error is cleared.
      playbackStateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, null);
    }

    MediaSessionCompat.QueueItem currentItem = queueManager.getCurrentItem();
    playbackStateBuilder
            .setActions(playback.getAvailableActions())
            .setState(state, playback.getPlaybackPosition(), playback.getPlaybackSpeed(), playback.getPlaybackStateUpdateTime())
            .setActiveQueueItemId(currentItem == null ? MediaSessionCompat.QueueItem.UNKNOWN_ID : currentItem.getQueueId());

    PlaybackStateCompat playbackState = playbackStateBuilder.build();
    mediaSession.setPlaybackState(playbackState);

    // Display notification if playing or paused
    if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
      // Uses the same id 1 as startForeground, so it replaces the foreground notification; in any
      // other state the last posted notification is left as it is.
      notificationManager.notify(1, createNotification(playbackState, currentItem));
    }
  }

  public void setQueue(List<MediaSessionCompat.QueueItem> queue) {
    Log.v(TAG, "setQueue() size=" + queue.size());
    // Replaces the list under the title "Untitled" and selects index 0, unless the media ids match
    // the current queue.
    queueManager.setQueue(queue);
  }



  @Override
  public void onTaskRemoved(Intent rootIntent) {
    Log.v(TAG, "onTaskRemoved()");
    super.onTaskRemoved(rootIntent);
    // Stopping here leads to onDestroy, which releases the player and the session.
    stopSelf();
  }

  @Override
  public void onDestroy() {
    Log.v(TAG, "onDestroy()");
    super.onDestroy();
    playback.release();
    mediaSession.release();
    // Drops a pending delayed stop so it cannot fire after the service is destroyed.
    delayedStopHandler.removeCallbacksAndMessages(null);
  }
}
