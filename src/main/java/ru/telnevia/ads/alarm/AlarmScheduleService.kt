/*
 * Handles intents that carry the boolean extra "background" set to true. For each one it loads a
 * stored push message by id from the local database and turns it into a PushPayload. It then
 * either posts a system notification or broadcasts the payload to the AdFragment when that
 * fragment is already showing the same ad, and finally updates the message status through
 * AdManager. The AdManager is built from shared preferences on the first intent and kept for later
 * intents handled by the same service instance.
 */
package ru.telnevia.ads.alarm

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat
import ru.telnevia.ads.R
import ru.telnevia.ads.android.runtime.AdFragment
import ru.telnevia.ads.android.runtime.TelneViaAdActivity
import ru.telnevia.ads.android.runtime.PushPayload
import ru.telnevia.ads.core.AdManager
import ru.telnevia.ads.core.entity.PushEventRecord
import ru.telnevia.ads.util.mapper.PushMessageMapper

class AlarmScheduleService: IntentService(AlarmScheduleService::class.java.simpleName) {

    /**
     * Stays null until the first onHandleIntent call, which builds it from shared preferences.
     */
    private var appCore: AdManager? = null
    /**
     * This id is fixed, so each notification posted by this service replaces the previous one if
     * it is still shown.
     */
    private val notificationId = 10001

    /**
     * Used instead of a notification when the open AdFragment shows this ad, so that screen
     * handles the push itself.
     */
    private fun broadcastPush(payload: PushPayload) {
        val broadCastPush = AdFragment.createPushBroadcast(this, payload)
        sendBroadcast(broadCastPush)
    }


    private fun showNotification(payload: PushPayload) {

        // Without an ad id nothing can be looked up or opened, so no notification is posted.
        val adId = payload.adId ?: return

        // A missing contact record does not block the notification; only an existing record that
        // reports inactive stops it.
        val contact = appCore?.database?.contactDao()?.getRecord(adId)
        if (contact != null) {
            if (!contact.isActive()) {
                return
            }
        }

        //Сохраним событие
        payload.scId?.let {  scId ->
            appCore?.database?.backgroundDao()?.insert(PushEventRecord(adId = adId,scId = scId.toInt(),sentat = 0L))
        }


        val builder = NotificationCompat.Builder(this, getString(R.string.fcm_notification_channel))
        builder.setSmallIcon(R.drawable.ic_stat_notification)
        builder.setContentTitle(payload.title)
        builder.setContentText(payload.body)
        builder.color = ResourcesCompat.getColor(resources, R.color.colorPrimary, null)
        builder.setContentIntent(
            TelneViaAdActivity.companion.createPendingIntent(this, adId, payload, 0)
        )
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        builder.setVibrate(longArrayOf(1000,1000,1000))
        builder.setAutoCancel(true)

        val notification = builder.build()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = getString(R.string.fcm_notification_channel)
        // Notification channels exist only from Android O. The channel id matches the one given to
        // the builder above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Channel human readable title",
                NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }
        notificationManager.notify(notificationId, notification)
    }


    /**
     * IntentService runs this on its worker thread and handles queued intents one at a time.
     */
    override fun onHandleIntent(intent: Intent?) {
        if (appCore == null) {
            val sharedPreferences: SharedPreferences = getSharedPreferences(getString(R.string.app_preferences), Context.MODE_PRIVATE)
            // When the preference is unset, the default string is returned, so the non-null
            // assertion relies on that default.
            val apiUrl = sharedPreferences.getString(getString(R.string.api_url), "example.com")!!
            val apiKey = sharedPreferences.getString(getString(R.string.key_api_url), "example.com")!!
            appCore = AdManager(applicationContext, apiUrl, apiKey)
        }

        if (intent != null && intent.getBooleanExtra("background", false)) {
            //Получение данных пуша из БД
            appCore?.let { appCore ->
                val dao = appCore.database.adDao()
                // A missing or non-numeric "id" extra is passed to the lookup as -1.
                val message = dao?.getPushMessage(intent.getStringExtra("id")?.toLongOrNull()?:-1L)
                message?.let {
                    // An scId of -1 in the stored message becomes null, so showNotification
                    // records no push event for it.
                    val payload = PushPayload(
                        it.title,
                        it.body,
                        it.adId,
                        it.url,
                        if (it.scId == -1) null else it.scId,null
                    )
                    //handle data
                    if (AdFragment.currentAdId == null || AdFragment.currentAdId != payload.adId) {
                        //Outside activity
                        showNotification(payload)
                    } else {
                        broadcastPush(payload)
                    }

                    // The status is updated on both branches, after the push has been shown or
                    // broadcast.
                    appCore.updateStatus(message.adId, PushMessageMapper.toStatus(message))
                }
            }
        }

    }
}
