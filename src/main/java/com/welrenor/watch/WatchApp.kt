package com.welrenor.watch

import android.app.Application
import android.content.Context
import android.content.Intent
import com.welrenor.shared.Clock
import com.welrenor.shared.Log
import com.welrenor.shared.Outbox
import com.welrenor.watch.platform.AndroidClock
import com.welrenor.watch.platform.ConfigStore
import com.welrenor.watch.platform.FileLog
import com.welrenor.watch.platform.SqliteOutbox
import com.welrenor.watch.ui.DashboardRepository
import com.welrenor.watch.ui.EngineFaceSync
import com.welrenor.watch.ui.SystemFaceCrown
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

// The app singletons. The UI helpers are built on first access; resetAccount tears the account state down and
// back up without a reinstall.
class WatchApp : Application() {

    lateinit var log: Log; private set
    lateinit var clock: Clock; private set
    lateinit var http: OkHttpClient; private set
    lateinit var configStore: ConfigStore; private set
    lateinit var outbox: Outbox; private set

    val dashboard: DashboardRepository by lazy { DashboardRepository(this) }
    val faceSync: EngineFaceSync by lazy { EngineFaceSync(this) }
    val faceCrown: SystemFaceCrown by lazy { SystemFaceCrown(this) }

    override fun onCreate() {
        super.onCreate()
        log = FileLog(this)
        clock = AndroidClock()
        outbox = SqliteOutbox(this)
        configStore = ConfigStore(this, log)
        // One pooled client for every engine call; the timeouts keep a dead network from stalling a request.
        http = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        // Log any uncaught exception before handing it on to the previous handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // With no earlier handler installed, the exception is only logged here.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            log.warn("uncaught exception in ${t.name}", e)
            previous?.uncaughtException(t, e)
        }
        // Reading faceSync here builds it, so it is created only after log, clock, outbox,
        // configStore and http above are assigned.
        faceSync.start()
        faceCrown.start()
    }

    /** Forget the enrolled account: stop collection, clear pending agent questions and reset the per-account state. */
    fun resetAccount() {
        stopService(Intent(this, CollectorService::class.java))
        Notifier(this).clearAgentQuestions()
        // This replaces the instance, so code that kept the earlier outbox reference still uses
        // the old one.
        outbox = SqliteOutbox(this)
        Status.connected = false
        Status.authFailed = false
        Status.lastHeartRate = null
        Status.worn = null
        // The stored config survives the reset, so configured reflects whether one is still saved
        // rather than being forced false.
        Status.configured = configStore.load() != null
        dashboard.resetIdentity()
    }

    companion object {
        /**
         * Throws ClassCastException if the application class is not WatchApp.
         */
        fun of(context: Context): WatchApp = context.applicationContext as WatchApp
    }
}
