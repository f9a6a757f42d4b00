/*
 * A foreground Android service that gathers device, app, screen, telephony, network and session
 * events into an in-memory queue and uploads them in batches through the API client. Events enter
 * through sendEvent or addEvent, which append under the eventQueue lock and start the sender
 * thread if it is not running. That thread wakes once a minute and queues fresh snapshots from the
 * device info manager. It then sends up to one batch of the oldest queued events through
 * sendStatistics, and removes them from the front of the queue only after the call succeeds.
 * onCreate sets up the device info manager the thread reads and the client built from stored
 * preferences.
 */
package ru.telnevia.ads.statistics

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

import ru.telnevia.ads.R
import ru.telnevia.ads.android.runtime.IntentActivity
import ru.telnevia.ads.network.api.ApiClient
import ru.telnevia.ads.device.ConnectivityMonitor
import ru.telnevia.ads.device.DeviceInfoManager
import ru.telnevia.ads.session.ApiRequestFactory
import ru.telnevia.ads.session.ApiSession
import ru.telnevia.ads.runtime.StatisticsEvent
import ru.telnevia.ads.runtime.base.BaseEvent
import ru.telnevia.ads.runtime.events.AppInfoEvent
import ru.telnevia.ads.runtime.events.ConnectivityEvent
import ru.telnevia.ads.runtime.events.DeviceInfoEvent
import ru.telnevia.ads.runtime.events.DeviceStateEvent
import ru.telnevia.ads.runtime.events.ErrorEvent
import ru.telnevia.ads.runtime.events.EventBatchEvent
import ru.telnevia.ads.runtime.events.SecondaryEventBatchEvent
import ru.telnevia.ads.runtime.events.NetworkEvent
import ru.telnevia.ads.runtime.events.ScreenEvent
import ru.telnevia.ads.runtime.events.SendStatisticsRequest
import ru.telnevia.ads.runtime.events.SessionStartEvent
import ru.telnevia.ads.runtime.events.SessionStopEvent
import ru.telnevia.ads.runtime.events.TelephonyEvent
import ru.telnevia.ads.runtime.identity.provider.AndroidIdProvider
import ru.telnevia.ads.telephony.TelephonyTracker

class StatisticsSenderService : Service(), EventSink {
    private val tag = this.javaClass.simpleName

    /**
     * One minute between sender cycles: 60 × 1000 ms = 60000 ms.
     */
    private val sendIntervalMillis = 60 * 1000L
    /**
     * Upper bound on events per upload; with 2500 queued, successful cycles upload 1000, then
     * 1000, then 500.
     */
    private val batchSize = 1000
    /**
     * FIFO of pending events, guarded by synchronizing on the list itself; entries leave it only
     * through removeEvents after a successful upload.
     */
    private val eventQueue = mutableListOf<StatisticsEvent>()
    private var telephonyTracker: TelephonyTracker? = null
    private lateinit var deviceInfoManager: DeviceInfoManager
    private var connectivityMonitor: ConnectivityMonitor? = null
    private var apiSession: ApiSession? = null
    /**
     * Created in onCreate, or lazily in sendStatistics, once the URL and key preferences are both
     * non-empty; it stays null otherwise.
     */
    var statisticsSender: ApiClient? = null
        private set
    /**
     * Cleared in onDestroy to stop the sender loop; read and written inside synchronized blocks.
     */
    private var enabled: Boolean = true
    /**
     * Guards only the lazy creation of apiSession.
     */
    private val queueLock = Any()
    private val binder: LocalBinder = LocalBinder()
    private val sessionTracker: SessionTracker = SessionTracker()

    @SuppressLint("MissingPermission")
    private val senderThread = Thread(Runnable {
        var enabledFlag: Boolean
        // Set back from the send callback, which runs on another thread.
        val canSend = AtomicBoolean(true)
        synchronized(enabled) {
            enabledFlag = enabled
        }
        // Reused across cycles; it holds the events of the upload in flight, so it is refilled
        // only when canSend shows that no upload is pending.
        val batch = mutableListOf<StatisticsEvent>()
        while (true) {
            // Both lists are taken before prepareEvents runs, and each is queued later in the
            // cycle as one batch event, only when it is non-empty.
            val deviceInfoEvents = deviceInfoManager.takeEvents()
            val secondaryEvents = deviceInfoManager.takeSecondaryEvents()
            deviceInfoManager.prepareEvents()
            // Every cycle queues one device info snapshot and one device state snapshot; each
            // grouped event below is queued only when at least one of its three values is
            // non-null.
            sendEvent(DeviceInfoEvent(deviceInfoManager))
            sendEvent(DeviceStateEvent(deviceInfoManager))

            // Информация о приложении
            if (deviceInfoManager.appName != null || deviceInfoManager.appVersion != null || deviceInfoManager.appSignature != null) {
                sendEvent(AppInfoEvent(deviceInfoManager.appName, deviceInfoManager.appVersion, deviceInfoManager.appSignature))
            }
            // Информация об экране
            if (deviceInfoManager.screenWidth != null || deviceInfoManager.screenHeight != null || deviceInfoManager.screenDensity != null) {
                sendEvent(ScreenEvent(deviceInfoManager.screenWidth, deviceInfoManager.screenHeight, deviceInfoManager.screenDensity))
            }
            // Информация об операторе
            if (deviceInfoManager.operatorName != null || deviceInfoManager.networkType != null || deviceInfoManager.phoneType != null) {
                sendEvent(TelephonyEvent(deviceInfoManager.operatorName, deviceInfoManager.networkType, deviceInfoManager.phoneType))
            }
            // Информация о сети
            if (deviceInfoManager.ipAddress != null || deviceInfoManager.networkState != null || deviceInfoManager.networkOperator != null) {
                sendEvent(NetworkEvent(deviceInfoManager.ipAddress, deviceInfoManager.networkState, deviceInfoManager.networkOperator))
            }
            if (deviceInfoEvents.isNotEmpty()) {
                sendEvent(EventBatchEvent(deviceInfoEvents))
            }
            if (secondaryEvents.isNotEmpty()) {
                sendEvent(SecondaryEventBatchEvent(secondaryEvents))
            }

            // The monitor exists only on API 21+, because onCreate creates it under the same
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                connectivityMonitor?.let {
                    sendEvent(ConnectivityEvent(it.state))
                }
            }
            deviceInfoManager.flush()

            // Отправка статистики
            if (canSend.get() && eventQueue.size > 0) {
                canSend.set(false)
                fillBatchFromQueue(batch)
                sendStatistics(SendStatisticsRequest(getAppIdValue(), computePackageHash(), batch)) { success ->
                    if (success) {
                        synchronized(eventQueue) {
                            removeEvents(batch.size)
                        }
                    }
                    canSend.set(true)
                }
            }

            // enabledFlag is read before the sleep and checked after it, so a stop that happens
            // during the sleep is seen one cycle later.
            synchronized(enabled) {
                enabledFlag = enabled
            }
            Thread.sleep(sendIntervalMillis)
            if (!enabledFlag) {
                break
            }
        }
    }, "ISStatisticsThread").apply {
        priority = Thread.MAX_PRIORITY
    }

    /**
     * Notification id passed to startForeground.
     */
    private val notificationId: Int = 10000
    /**
     * Builds the ongoing notification that startForeground needs; tapping it opens IntentActivity.
     */
    private fun createNotification(): Notification {
        val notifyIntent = Intent(applicationContext, IntentActivity::class.java)

        // Create the PendingIntent (immutable: Android 12 and later require a mutability flag)
        val notifyPendingIntent = PendingIntent.getActivity(applicationContext, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(
            this,
            getString(R.string.statistics_notification_channel))
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setContentTitle(getString(R.string.app_name))
            .setContentIntent(notifyPendingIntent)
        return builder.build()
    }

    /**
     * Notification channels exist only on API 26+, and there the notification from
     * createNotification needs this channel, so onCreate calls this first.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                getString(R.string.statistics_notification_channel),
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(serviceChannel)
        }
    }

    // MD5-хеш имени пакета в виде hex-строки
    private fun computePackageHash(): String {
        val packageName = this.packageName
        val messageDigest = MessageDigest.getInstance("MD5")
        val md5Hash = messageDigest.digest(packageName.toByteArray())
        // Each byte becomes two lowercase hex digits, with negative bytes read as unsigned (-1
        // gives ff, 10 gives 0a), so the 16-byte MD5 digest yields 32 characters.
        return md5Hash.joinToString("") { "%02x".format(it) }
    }

    private fun getAppIdValue(): String {
        return getApiSession().settings.getAppId()
    }

    /**
     * Creates the session on the first call from any thread and returns the same instance
     * afterwards.
     */
    fun getApiSession(): ApiSession {
        synchronized(queueLock) {
            if (apiSession == null) {
                apiSession = ApiSession(this)
            }
            return apiSession!!
        }
    }

    /**
     * Copies the oldest events without removing them: 1500 queued gives the first 1000, and 300
     * queued gives all 300.
     */
    private fun fillBatchFromQueue(batch: MutableList<StatisticsEvent>) {
        batch.clear()
        synchronized(eventQueue) {
            if (eventQueue.size > batchSize) {
                for (i in 0 until batchSize) {
                    batch.add(eventQueue[i])
                }
            } else {
                batch.addAll(eventQueue)
            }
        }
    }

    /**
     * Drops count events from the front and stops early if the queue empties; the caller holds the
     * eventQueue lock.
     */
    private fun removeEvents(count: Int) {
        for (i in 0 until count) {
            if (eventQueue.isEmpty()) {
                break
            }
            eventQueue.removeAt(0)
        }
    }

    /**
     * Converts the event into a new StatisticsEvent under the lock, then starts the sender thread
     * if it is not running, so queuing an event also starts the upload loop.
     */
    override fun sendEvent(event: BaseEvent) {
        synchronized(eventQueue) {
            val statisticsEvent: StatisticsEvent = StatisticsEvent()
            event.fillStatistics(statisticsEvent)
            eventQueue.add(statisticsEvent)
        }

        if (!senderThread.isAlive) {
            senderThread.start()
        }
    }

    /**
     * Same as sendEvent, but queues an already filled StatisticsEvent.
     */
    fun addEvent(event: StatisticsEvent) {
        synchronized(eventQueue) {
            eventQueue.add(event)
        }

        if (!senderThread.isAlive) {
            senderThread.start()
        }
    }

    /**
     * Clients in the same process reach the service object through LocalBinder.getService.
     */
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        createNotificationChannel()

        val notification = createNotification()
        // The channel is created before the notification that names it, and the notification is
        // built before the service is promoted to the foreground.
        startForeground(notificationId, notification)

        // Must be assigned before the sender thread runs, because the thread reads this lateinit
        // field on every cycle.
        deviceInfoManager = DeviceInfoManager(applicationContext, this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            telephonyTracker = TelephonyTracker(this)
            telephonyTracker?.setDeviceInfoManager(deviceInfoManager)
            telephonyTracker?.startListening()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectivityMonitor = ConnectivityMonitor(this.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager, this)
        }
        // When either preference is missing or empty, no client is made here; sendStatistics tries
        // again on each send.
        val preferences = this.getSharedPreferences(getString(R.string.app_preferences), MODE_PRIVATE)
        val apiUrl = preferences.getString(getString(R.string.api_url), "")
        val apiKey = preferences.getString(getString(R.string.key_api_url), "")
        if (apiUrl.isNullOrEmpty() || apiKey.isNullOrEmpty()) {
            // Настройки, без которых нельзя подключиться к серверу отсутствуют.
        } else {
            val apiRequestFactory = ApiRequestFactory(AndroidIdProvider(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)))
            statisticsSender = ApiClient(this, apiRequestFactory, apiUrl, apiKey)
        }
        // From here on, the app moving to the foreground or background queues session start and
        // stop events.
        ProcessLifecycleOwner.get().lifecycle.addObserver(sessionTracker)
    }

    override fun onDestroy() {
        // The sender thread ends after its current sleep; the process-wide lifecycle no longer
        // reports sessions to this service.
        synchronized(enabled) {
            enabled = false
        }
        ProcessLifecycleOwner.get().lifecycle.removeObserver(sessionTracker)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            telephonyTracker?.stopListening()
            telephonyTracker?.destroy()
        }
        super.onDestroy()
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it; each start also makes
     * sure the sender thread is running.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!senderThread.isAlive) {
            senderThread.start()
        }
        return START_STICKY
    }

    /**
     * Queues a session stop when a task whose root component is in this package is removed.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        if (rootIntent != null) {
            val packageName = rootIntent.component?.packageName
            if (packageName != null && this.packageName == packageName) {
                sendEvent(SessionStopEvent(packageName))
            }
        }
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Reports through callBack whether the upload succeeded. A false result, including when no
     * client can be built, frees the sender thread to try again on its next cycle.
     */
    fun sendStatistics(eventProperties: SendStatisticsRequest, callBack: (success: Boolean) -> Unit) {
        if (statisticsSender == null) {
            val preferences = this.getSharedPreferences(getString(R.string.app_preferences), MODE_PRIVATE)
            val apiUrl = preferences.getString(getString(R.string.api_url), "")
            val apiKey = preferences.getString(getString(R.string.key_api_url), "")
            if (apiUrl.isNullOrEmpty() || apiKey.isNullOrEmpty()) {
                // Настройки, без которых нельзя подключиться к серверу отсутствуют.
            } else {
                val apiRequestFactory = ApiRequestFactory(AndroidIdProvider(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)))
                statisticsSender = ApiClient(this, apiRequestFactory, apiUrl, apiKey)
            }
            if (statisticsSender == null) {
                // Возможно, одна из настроек не инициализирована
                callBack(false)
                return
            }
        }
        synchronized(statisticsSender!!) {
            statisticsSender!!.getStaticInfoSender().sendStatistics(eventProperties)
                .enqueue({
                    callBack(true)
                }, {
                    // A failed upload queues an ErrorEvent, which goes out with a later batch.
                    sendEvent(ErrorEvent(it.toString()))
                    callBack(false)
                })
        }
    }

    inner class LocalBinder : Binder() {
        fun getService(): StatisticsSenderService {
            return this@StatisticsSenderService
        }
    }

    /**
     * Observes the lifecycle of the whole process: ON_START when the app comes to the foreground,
     * ON_STOP when it goes to the background.
     */
    inner class SessionTracker : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onLifecycleStart() {
            // Static info is sent on its own thread and its result is ignored; nothing is sent
            // while no client exists.
            Thread(Runnable {
                statisticsSender?.getStaticInfoSender()?.sendStaticInfo(computePackageHash(), getApiSession())?.enqueue({
                }, {
                })
            }).start()
            sendEvent(SessionStartEvent(this@StatisticsSenderService.packageName))
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onLifecycleStop() {
            sendEvent(SessionStopEvent(this@StatisticsSenderService.packageName))
        }
    }
}
