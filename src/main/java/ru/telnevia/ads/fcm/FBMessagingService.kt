/*
 * Receives FCM messages and parses their data into a PushPayload, then reports each receipt to
 * StatisticsSenderService. If the payload's ad is not the one open in AdFragment, it posts a
 * notification with a rotating id; otherwise it broadcasts the payload to that fragment. The
 * statistics service is bound in onCreate and unbound in onDestroy. Events are sent only while its
 * binder is connected, and events raised before that are skipped. A new FCM token is saved locally
 * and then sent on a background thread, once an AdManager can be built from stored preferences.
 */
package ru.telnevia.ads.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.atomic.AtomicInteger
import ru.telnevia.ads.R
import ru.telnevia.ads.android.runtime.AdFragment
import ru.telnevia.ads.android.runtime.TelneViaAdActivity
import ru.telnevia.ads.android.runtime.PushPayload
import ru.telnevia.ads.core.AdManager
import ru.telnevia.ads.runtime.events.MessageReceivedEvent
import ru.telnevia.ads.runtime.events.NotificationShownEvent
import ru.telnevia.ads.statistics.StatisticsSenderService

class FBMessagingService : FirebaseMessagingService() {

    /**
     * Set by statisticsConnection once binding completes and cleared on disconnect; each sendEvent
     * call is skipped while it is null.
     */
    private var statisticsService: StatisticsSenderService.LocalBinder? = null
    /**
     * Records that bindService was requested, so unbindStatisticsService unbinds only in that
     * case.
     */
    private var statisticsBound = false
    /**
     * Built lazily inside registerToken's worker thread, and only when both API preferences are
     * non-empty.
     */
    private var appCore: AdManager? = null

    companion object {
        private var minNotificationId = 10100
        private var maxNotificationId = 10999

        /**
         * Lives in the companion object, so all instances of this service share one counter.
         */
        private val notificationIdCounter = AtomicInteger(minNotificationId)

        // Возвращаем новый id, если этот уже был последним
        private fun nextId(): Int {
            // The read and the write are separate steps, so the lock makes the wrap-around check
            // atomic between threads. The first call returns 10101; when the counter holds 10999,
            // the call resets it and returns 10100.
            synchronized(notificationIdCounter) {
                val currentId = notificationIdCounter.get()
                if (currentId == maxNotificationId) {
                    notificationIdCounter.set(minNotificationId)
                    return minNotificationId
                } else {
                    notificationIdCounter.set(currentId + 1)
                    return currentId + 1
                }
            }
        }
    }

    private val tag = FBMessagingService::class.java.simpleName

    override fun onCreate() {
        super.onCreate()
        bindStatisticsService()
    }

    override fun onDestroy() {
        unbindStatisticsService()
        super.onDestroy()
    }

    private fun broadcastPush(payload: PushPayload) {
        val broadCastPush = AdFragment.createPushBroadcast(this, payload)
        sendBroadcast(broadCastPush)
    }

    private fun showNotification(payload: PushPayload) {
        // Each notification gets its own id, so notifications stack instead of replacing one
        // another. The same id is the PendingIntent request code, which keeps each notification's
        // intent distinct.
        val notificationId = nextId()

        val builder = NotificationCompat.Builder(this, getString(R.string.fcm_notification_channel))
        builder.setSmallIcon(R.drawable.ic_stat_notification)
        builder.setContentTitle(payload.title)
        builder.setContentText(payload.body)
        builder.color = ResourcesCompat.getColor(resources, R.color.colorPrimary, null)
        builder.setContentIntent(
            TelneViaAdActivity.companion.createPendingIntent(this, payload.adId, payload, notificationId)
        )
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        builder.setVibrate(longArrayOf(1000,1000,1000))
        // Priority matters only before Android O, where channel importance takes over.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        } else {
            @Suppress("DEPRECATION")
            builder.setPriority(NotificationCompat.PRIORITY_MAX)
        }
        builder.setAutoCancel(true)

        val notification = builder.build()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = getString(R.string.fcm_notification_channel)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "Notification channel", NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        // areNotificationsEnabled is available from Android N; older devices are treated as
        // enabled.
        val notificationsEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationManager.areNotificationsEnabled()
        } else {
            true
        }

        // The shown event is sent only when notify was actually called.
        if (notificationsEnabled) {
            notificationManager.notify(notificationId, notification)
            // Null payload fields are reported as empty strings.
            statisticsService?.getService()?.sendEvent(NotificationShownEvent(payload.url ?: "", payload.title ?: "", payload.adId ?: ""))
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        //Handle FCM messages here.

        val payload = PushPayload.CREATOR.parse(remoteMessage.data)
        // When the data does not parse into a payload, only a receipt event with empty title and
        // ad id is sent, and nothing is displayed.
        if (payload != null) {

            statisticsService?.getService()?.sendEvent(MessageReceivedEvent(remoteMessage.messageId ?: "",payload.title ?: "", payload.adId ?: ""))

            // The FCM message id is copied into the payload, so both the notification and the
            // broadcast carry it.
            payload.messageId = remoteMessage.messageId
            if (AdFragment.currentAdId == null || AdFragment.currentAdId != payload.adId) {
                //Outside activity
                showNotification(payload)
            } else {
                broadcastPush(payload)
            }

        } else {
            statisticsService?.getService()?.sendEvent(MessageReceivedEvent(remoteMessage.messageId ?: "","",""))
        }
    }

    private fun bindStatisticsService() {
        // Guarded so that one instance requests the binding only once.
        if (statisticsService == null) {
            bindService(Intent(this, StatisticsSenderService::class.java), statisticsConnection, Context.BIND_AUTO_CREATE)
            statisticsBound = true
        }
    }

    private fun unbindStatisticsService() {
        if (statisticsBound) {
            unbindService(statisticsConnection)
        }
    }

    private val statisticsConnection = object: ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Only the service's LocalBinder is kept; any other binder leaves statisticsService
            // null.
            if (binder != null && binder is StatisticsSenderService.LocalBinder) {
                statisticsService = binder
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            statisticsService = null
        }

    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        registerToken(token)
    }

    private fun registerToken(token: String?) {
        token?.let {
            FcmTokenStorage().saveToken(application, it)
            // Work runs on a new thread, so onNewToken returns without waiting for AdManager setup
            // or sendToken.
            Thread {
                if (appCore == null) {
                    val sharedPreferences: SharedPreferences = getSharedPreferences(getString(R.string.app_preferences), Context.MODE_PRIVATE)
                    val apiUrl = sharedPreferences.getString(getString(R.string.api_url), "")
                    val apiKey = sharedPreferences.getString(getString(R.string.key_api_url), "")

                    // If either preference is empty, appCore stays null and the token is not sent.
                    // The token remains saved by FcmTokenStorage.
                    if (!apiUrl.isNullOrEmpty() && !apiKey.isNullOrEmpty()) {
                        appCore = AdManager(applicationContext, apiUrl, apiKey)
                    }

                }

                appCore?.sendToken(it)
            }.start()
        }
    }
}
