/*
 * Permissions the collector requires and its timing constants in milliseconds, such as the
 * one-minute retries.
 */
package com.welrenor.watch

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import com.welrenor.shared.Clock
import com.welrenor.shared.DeviceSocket
import com.welrenor.shared.Every
import com.welrenor.shared.Incoming
import com.welrenor.shared.Log
import com.welrenor.shared.Outbox
import com.welrenor.shared.ProtocolJson
import com.welrenor.shared.SelfReportPrompt
import com.welrenor.shared.ServerConfig
import com.welrenor.shared.SocketSettings
import com.welrenor.shared.Uploader
import com.welrenor.shared.vibrationMs
import com.welrenor.watch.core.CollectionConfig
import com.welrenor.watch.core.CollectionConfigStore
import com.welrenor.watch.core.CollectorSettings
import com.welrenor.watch.core.PpgController
import com.welrenor.watch.core.WatchCollector
import com.welrenor.watch.platform.AccelerometerSensor
import com.welrenor.watch.platform.EcgSensor
import com.welrenor.watch.platform.HeartRateSensor
import com.welrenor.watch.platform.NetworkWakeLock
import com.welrenor.watch.platform.OffBodySensor
import com.welrenor.watch.platform.PpgSensor
import com.welrenor.watch.platform.StepSensor
import com.welrenor.watch.platform.SystemStateReceiver
import com.welrenor.watch.platform.WatchdogAlarm
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

private val REQUIRED_PERMISSIONS = listOf(
    Manifest.permission.BODY_SENSORS,
    Manifest.permission.ACTIVITY_RECOGNITION,
)

private const val TICK_MIN_GAP_MS = 1_000L
private const val CONFIG_RETRY_MS = 60_000L
private const val ACCEL_RETRY_MS = 60_000L
private const val STATUS_REFRESH_MS = 10_000L

// Foreground service that runs collection: sensors feed the WatchCollector on a dedicated
// HandlerThread, uploads run on a single "net" thread, and the server socket delivers pushes
// and desired collection configs.
class CollectorService : Service() {

    private lateinit var app: WatchApp

    private lateinit var ownedOutbox: Outbox
    /**
     * Captured once at creation; reloadConfig ignores any config whose partition no longer matches
     * this value.
     */
    private var ownerPartition = ""
    private lateinit var log: Log
    private lateinit var clock: Clock

    private lateinit var thread: HandlerThread
    private lateinit var handler: Handler
    private lateinit var net: ExecutorService
    /**
     * Volatile because restartCollecting swaps in a new collector on the collector thread, and
     * callbacks running elsewhere, such as the socket listener's snapshot, must see the
     * replacement.
     */
    @Volatile private lateinit var collector: WatchCollector

    private lateinit var uploader: Uploader
    private lateinit var socket: DeviceSocket
    private lateinit var heartRate: HeartRateSensor
    private lateinit var steps: StepSensor
    private lateinit var offBody: OffBodySensor
    private lateinit var accel: AccelerometerSensor
    private lateinit var ppgSensor: PpgSensor
    private lateinit var ppg: PpgController
    private lateinit var systemState: SystemStateReceiver
    private lateinit var notifier: Notifier
    private lateinit var wakeLock: NetworkWakeLock
    private lateinit var collectionConfigStore: CollectionConfigStore

    // Effective collection settings: defaults until a stored or pushed collection config is
    // applied. collectionConfig also carries the ppg config.
    private var settings = CollectorSettings()
    private var collectionConfig = CollectionConfig()
    private var appliedVersion: Int? = null

    // Read from more than one thread.
    @Volatile private var cfg: ServerConfig? = null

    /**
     * Placeholder until beginSensors builds the real hello; restartCollecting compares the strings
     * to decide whether the socket needs restarting.
     */
    private var hello = ProtocolJson.hello(null, null)
    /**
     * Elapsed-clock time of the last tick, used to throttle heart-rate-driven ticks.
     */
    private var lastTickMs = 0L
    private var started = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        app = WatchApp.of(this)
        ownedOutbox = app.outbox
        ownerPartition = app.configStore.partition()
        log = app.log
        clock = app.clock

        thread = HandlerThread("collector").apply { start() }
        handler = Handler(thread.looper)
        // One thread, so uploads and prunes run one at a time and never overlap on the outbox.
        net = Executors.newSingleThreadExecutor { r -> Thread(r, "net") }

        notifier = Notifier(this)
        attempt("create channels", Unit) { notifier.createChannels() }
        wakeLock = NetworkWakeLock(this)

        collectionConfigStore = CollectionConfigStore(ownedOutbox)
        // A failed or empty load leaves defaults in place and appliedVersion null.
        val applied = attempt("load collection config", null) { collectionConfigStore.load() }
        collectionConfig = applied?.config ?: CollectionConfig()
        appliedVersion = applied?.version
        // Must run before the uploader and accelerometer are built, so they start from the stored
        // values rather than the defaults.
        settings = settings.copy(
            uploadMs = collectionConfig.uploadMs,
            accelerometerPeriodUs = collectionConfig.accelerometerPeriodUs,
        )
        uploader = Uploader(app.http, ownedOutbox, clock, log, settings.uploadBatchSize)
        socket = DeviceSocket(app.http, ownedOutbox, clock, listener, SocketSettings(), log)
        // Built after the socket because the collector takes it.
        collector = newCollector()

        heartRate = HeartRateSensor(this, handler, clock, log, ::onHeartRate)
        steps = StepSensor(this, handler, clock, log) { wall, value -> onStep(wall, value) }
        offBody = OffBodySensor(this, handler, log)
        accel = AccelerometerSensor(this, handler, clock, log,
            settings.accelerometerPeriodUs, settings.accelerometerLatencyUs) { wall, ns, x, y, z ->
            onAccel(wall, ns, x, y, z)
        }
        ppgSensor = PpgSensor(this, handler, log) { channel, ns, pd2, pd3 ->
            onPpg(channel, ns, pd2, pd3)
        }
        ppg = PpgController(ownedOutbox, socket, ppgSensor, collectionConfig.ppg, log)
        systemState = SystemStateReceiver(this, handler, log,
            { pct, charging -> onBattery(pct, charging) },
            { interactive -> onScreen(interactive) },
            { onShutdown() },
        )

    }

    // Runs on the main thread; the command itself is handled on the collector thread.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_NOT_STICKY keeps the system from recreating a service that has nothing to collect.
        if (!WatchApp.of(this).configStore.canCollect()) {
            stopSelf()
            return START_NOT_STICKY
        }

        // After startForegroundService the service must call startForeground promptly. A failure
        // here is only logged.
        try {
            val text = ConnectionText.notification(this)
            // Seeds the equality guard so the first refreshForeground with the same text does not
            // post it again.
            synchronized(foregroundLock) { lastForegroundText = text }
            startForeground(Notifier.FOREGROUND_ID, notifier.foreground(text))
        } catch (e: Throwable) {
            log.warn("startForeground failed", e)
        }

        // With START_STICKY a restart may deliver a null intent. The action is then null, and only
        // the first-start path runs.
        val action = intent?.action
        handler.post {
            try {
                // The first command after the service is created starts collection once.
                val first = !started
                if (first) {
                    started = true
                    startCollecting()
                }
                handleAction(action, first)
            } catch (e: Throwable) {
                log.warn("command ${action ?: "start"} failed", e)
            }
        }
        return START_STICKY
    }

    // Teardown runs on the collector thread before it quits.
    override fun onDestroy() {
        // A lateinit field throws if read before it is set, so teardown is skipped when onCreate
        // did not get this far.
        if (::handler.isInitialized) {
            handler.post {
                attempt("ppg stop", Unit) {
                    ppg.stop(clock.wallMs(), clock.elapsedMs(), "exit")
                }
                attempt("collector stop", Unit) { collector.stop(clock.wallMs()) }
                stopSensors()
                attempt("socket stop", Unit) { socket.stop() }
            }
            // quitSafely still runs the teardown posted just above before the looper stops.
            thread.quitSafely()
        }
        // Work already queued still finishes, but later execute calls throw; requestUpload and
        // prune catch that.
        if (::net.isInitialized) net.shutdown()
        super.onDestroy()
    }

    // --- service lifecycle ---------------------------------------------------------------------

    private fun handleAction(action: String?, justStarted: Boolean) {
        when (action) {
            ACTION_TICK -> {
                tick()
                // Rescheduled on every tick so the watchdog chain keeps going.
                WatchdogAlarm.schedule(this)
            }
            ACTION_UPLOAD_NOW -> requestUpload()
            // A fresh start has already checked permissions in startCollecting.
            ACTION_PERMISSIONS_CHANGED -> if (!justStarted) restartCollecting()
            ACTION_CONFIG_CHANGED -> {
                // A fresh start has already loaded the config and started the socket.
                if (!justStarted) {
                    reloadConfig()
                    startSocket()
                    refreshStatus()
                }
                requestUpload()
            }
        }
    }

    // Loads the config, starts sensors and socket, and reports the restored collection config.
    private fun startCollecting() {
        reloadConfig()
        beginSensors()
        startSocket()
        // Reports the restored config and its stored version, which is null when nothing was
        // stored.
        attempt("config actual", Unit) {
            val values = collectionConfig.toJson().toString()
            socket.sendOrQueue(ProtocolJson.configActual(clock.wallMs(), appliedVersion, values))
        }
        WatchdogAlarm.schedule(this)
        tick()
    }

    // Rebuilds the collector and sensors; the socket restarts only if the hello changed.
    private fun restartCollecting() {
        // Captured before beginSensors rebuilds the hello.
        val previousHello = hello
        stopSensors()
        // The old collector is stopped before it is replaced. The new one is built from the
        // current settings.
        attempt("collector stop", Unit) { collector.stop(clock.wallMs()) }
        collector = newCollector()
        beginSensors()
        if (hello != previousHello) startSocket()
        tick()
    }

    private fun newCollector() =
        WatchCollector(ownedOutbox, socket, settings, log)

    // Called on the collector thread. A config stored under another partition than the one this
    // process started with is ignored.
    private fun reloadConfig() {
        // On a mismatch cfg becomes null, so startSocket stops the socket and requestUpload does
        // nothing.
        if (ownerPartition != app.configStore.partition()) {
            cfg = null
            return
        }
        val loaded = attempt("load config", null) { app.configStore.load() }
        cfg = loaded
        Status.configured = loaded != null
    }

    // Called on the collector thread.
    private fun startSocket() {
        val c = cfg
        if (c != null) {
            attempt("socket start", Unit) { socket.start(c, hello) }
        } else {
            attempt("socket stop", Unit) { socket.stop() }
            Status.connected = false
        }
    }

    private fun beginSensors() {
        val missing = REQUIRED_PERMISSIONS.filter {
            checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        Status.missingPermissions = missing

        // A sensor whose permission is missing is reported as off rather than started.
        val hr = Manifest.permission.BODY_SENSORS !in missing &&
            attempt("heart rate start", false) { heartRate.start() }
        val stp = Manifest.permission.ACTIVITY_RECOGNITION !in missing &&
            attempt("step counter start", false) { steps.start() }
        attempt("off-body start", Unit) { offBody.start() }
        // Only availability is checked here. syncAccelerometer starts the accelerometer when the
        // collector wants it.
        val acc = accel.available

        attempt("collector start", Unit) { collector.start(clock.wallMs(), clock.elapsedMs(), hr, stp, acc) }
        attempt("system state start", Unit) { systemState.start() }

        val ecg = attempt("ecg lookup", false) { EcgSensor.exists(this) }
        val ppg = attempt("ppg lookup", false) { PpgSensor.exists(this) }
        // Takes effect at the next startSocket.
        hello = buildHello(hr, stp, acc, ecg, ppg)
        log.info("collecting: heart_rate=$hr step_counter=$stp accelerometer=$acc ecg=$ecg ppg=$ppg " +
            "missing=${missing.size}")
    }

    private fun stopSensors() {
        attempt("heart rate stop", Unit) { heartRate.stop() }
        attempt("step counter stop", Unit) { steps.stop() }
        attempt("off-body stop", Unit) { offBody.stop() }
        attempt("accelerometer stop", Unit) { accel.stop() }
        attempt("system state stop", Unit) { systemState.stop() }
    }

    private fun buildHello(hr: Boolean, stp: Boolean, acc: Boolean,
                           ecg: Boolean, ppg: Boolean): String {
        val sensors = JSONArray().apply {
            if (hr) put("heart_rate")
            if (stp) put("step_counter")
            if (acc) put("accelerometer")
            if (ecg) put("ecg")
            if (ppg) put("ppg")
        }
        // For example, with only heart rate and accelerometer active, sensors is
        // ["heart_rate","accelerometer"].
        val capabilities = JSONObject()
            .put("sensors", sensors)
            .put("vibrate", true)
            .put("screen", true)
            .put("agent_question_reply", true)
        return ProtocolJson.hello(
            "${Build.MANUFACTURER} ${Build.MODEL}", capabilities.toString())
    }

    // --- sensor callbacks, collector thread -----------------------------------------------------

    internal fun onHeartRate(wall: Long, elapsed: Long, bpm: Float, accuracy: Int) {
        attempt("heart rate event", Unit) {
            val c = collector
            c.onHeartRate(wall, elapsed, bpm, accuracy)
            // Written only when non-null, so Status keeps the last known value.
            c.lastHeartRate?.let { Status.lastHeartRate = it }
            Status.worn = c.worn
            // Heart rate events update the worn state, so the accelerometer is re-synced here.
            syncAccelerometer()
            // Heart rate events also drive ticks, at most once a second.
            if (clock.elapsedMs() - lastTickMs >= TICK_MIN_GAP_MS) tick()
        }
    }

    private fun onStep(wall: Long, value: Long) {
        attempt("step event", Unit) { collector.onStepCounter(wall, value) }
    }

    private fun onBattery(pct: Int, charging: Boolean) {
        attempt("battery event", Unit) { collector.onBattery(clock.wallMs(), clock.elapsedMs(), pct, charging) }
        attempt("ppg battery", Unit) { ppg.onBattery(pct) }
        syncAccelerometer()
    }

    private fun onAccel(wall: Long, timestampNs: Long, x: Float, y: Float, z: Float) {
        attempt("accelerometer event", Unit) { collector.onAccelerometer(wall, x, y, z) }
        attempt("ppg accelerometer", Unit) { ppg.onAccelerometer(timestampNs, x, y, z) }
    }

    private fun onPpg(channel: Int, timestampNs: Long, pd2: Float, pd3: Float) {
        attempt("ppg event", Unit) { ppg.onPpg(channel, timestampNs, pd2, pd3) }
    }

    // Elapsed time of the last failed accelerometer start; starts are retried at most once a minute.
    private var accelFailedAtMs: Long? = null

    // Runs the accelerometer exactly while the collector wants it.
    private fun syncAccelerometer() {
        // If reading the flag throws, it counts as not wanted, which stops a running
        // accelerometer.
        if (attempt("accelerometer wanted", false) { collector.accelerometerWanted }) {
            if (!accel.running) {
                val now = clock.elapsedMs()
                // Example: a failure at 10_000 keeps starts parked at 50_000 and allows a retry at
                // 70_000.
                val parked = accelFailedAtMs?.let { now - it < ACCEL_RETRY_MS } ?: false
                if (!parked) {
                    if (attempt("accelerometer start", false) { accel.start() }) {
                        accelFailedAtMs = null
                        log.info("accelerometer on")
                    } else {
                        accelFailedAtMs = now
                    }
                }
            }
        } else if (accel.running) {
            attempt("accelerometer stop", Unit) { accel.stop() }
            log.info("accelerometer off")
        }
    }

    private fun onShutdown() {
        log.info("shutdown")
        // Stops ppg, the collector and the accelerometer only. The service and its other sensors
        // keep running.
        attempt("ppg shutdown", Unit) { ppg.stop(clock.wallMs(), clock.elapsedMs(), "shutdown") }
        attempt("collector shutdown", Unit) { collector.stop(clock.wallMs(), "shutdown") }
        attempt("accelerometer stop", Unit) { accel.stop() }
    }

    private fun onScreen(interactive: Boolean) {
        attempt("screen event", Unit) { collector.onScreen(clock.wallMs(), interactive) }
    }

    // --- the cadence, collector thread ----------------------------------------------------------

    // Each step is guarded so that one failing subsystem doesn't stop the rest of the tick.
    private fun tick() {
        val wall = clock.wallMs()
        val elapsed = clock.elapsedMs()
        lastTickMs = elapsed
        // A true result asks for an upload. A throwing tick counts as false.
        if (attempt("collector tick", false) { collector.tick(wall, elapsed) }) requestUpload()
        attempt("ppg tick", Unit) { ppg.tick(wall, elapsed, collector.worn) }
        attempt("socket tick", Unit) { socket.tick() }
        if (pruneEvery.due(elapsed)) prune(wall)
        if (statusEvery.due(elapsed)) attempt("status refresh", Unit) { refreshStatus() }
        if (configRetryEvery.due(elapsed) && cfg == null) attempt("config retry", Unit) { retryConfig() }
    }

    /**
     * Built at construction from the default settings. Applied configs change only uploadMs and
     * the accelerometer period, never pruneMs.
     */
    private val pruneEvery = Every(settings.pruneMs, true)
    private val statusEvery = Every(STATUS_REFRESH_MS, true)
    private val configRetryEvery = Every(CONFIG_RETRY_MS)

    // Picks up a stored config for a registered device that had none yet, then brings the socket
    // up and uploads.
    private fun retryConfig() {
        // A device without an id is not registered, so there is no config to pick up.
        if (app.configStore.deviceId() == null) return
        reloadConfig()
        if (cfg == null) return
        log.info("config loaded on retry")
        startSocket()
        refreshStatus()
        requestUpload()
    }

    // Collector thread; the pruning itself runs on the net thread.
    private fun prune(wall: Long) {
        try {
            net.execute {
                try {
                    // Items older than wall minus queueMaxAgeMs are removed. For example, with
                    // wall 100_000 and max age 60_000 the cutoff is 40_000.
                    val pruned = ownedOutbox.prune(wall - settings.queueMaxAgeMs)
                    if (pruned > 0) log.info("pruned $pruned expired queue items")
                } catch (e: Throwable) {
                    log.warn("prune failed", e)
                }
            }
        } catch (e: Throwable) {
            log.warn("prune not scheduled", e)
        }
    }

    // --- uploads ----------------------------------------------------------------------------

    // Single-flight: a request while an upload is running is dropped.
    private val uploading = AtomicBoolean(false)

    private fun requestUpload() {
        // The config is captured once, so the whole upload uses it even if cfg changes meanwhile.
        val c = cfg ?: return // unconfigured: nowhere to upload to
        if (!uploading.compareAndSet(false, true)) return
        // Flushes before scheduling so buffered samples are in the outbox when the uploader reads
        // it.
        attempt("flush", Unit) { collector.flush(clock.wallMs()) }
        try {
            net.execute { runUpload(c) }
        } catch (e: Throwable) {
            // Without this reset, a failed schedule would leave the flag set and block every later
            // upload.
            uploading.set(false)
            log.warn("upload not scheduled", e)
        }
    }

    // Runs on the net thread, holding a wake lock for the upload.
    private fun runUpload(c: ServerConfig) {
        try {
            wakeLock.hold { uploader.runOnce(c) }
        } catch (e: Throwable) {
            log.warn("upload failed", e)
        } finally {
            // Status is refreshed whether or not the upload succeeded.
            attempt("status update after upload", Unit) {
                Status.pending = ownedOutbox.count()
                uploader.lastSuccessWallMs?.let { Status.lastUploadWallMs = it }
                Status.authFailed = uploader.authFailed || socket.authFailed
                Status.selfReportForbidden = uploader.selfReportForbidden
                refreshForeground()
            }
            // Cleared last, after the status update, so a new request cannot start before this one
            // has reported.
            uploading.set(false)
        }
    }

    private fun refreshStatus() {
        Status.pending = ownedOutbox.count()
        Status.authFailed = uploader.authFailed || socket.authFailed
        Status.selfReportForbidden = uploader.selfReportForbidden
        Status.connected = socket.isConnected
        refreshForeground()
    }

    // Equality-guarded so that an unchanged text doesn't re-post the foreground notification.
    private var lastForegroundText: String? = null
    private val foregroundLock = Any()
    private fun refreshForeground() {
        val text = ConnectionText.notification(this)
        // Called from the collector thread, the net thread and socket callbacks. The notification
        // itself is posted outside the lock.
        synchronized(foregroundLock) {
            if (text == lastForegroundText) return
            lastForegroundText = text
        }
        attempt("update foreground notification", Unit) { notifier.updateForeground(text) }
    }

    // --- socket callbacks -----------------------------------------------------------------------

    private val listener = object : DeviceSocket.Listener {
        // Returns null if the collector throws.
        override fun snapshot(): String? =
            attempt("state snapshot", null) { collector.stateSnapshot(clock.wallMs()) }

        // Handled on the calling thread, not posted to the collector thread.
        override fun onPush(push: Incoming.Push) = handlePush(push)
        override fun onConfigDesired(config: Incoming.ConfigDesired): Boolean {
            // Returns before the config is validated. The real ack comes from applyDesiredConfig
            // on the collector thread.
            handler.post { applyDesiredConfig(config) }
            return true
        }

        override fun onConnectionChanged(connected: Boolean) {
            Status.connected = connected
            Status.authFailed = uploader.authFailed || socket.authFailed
            refreshForeground()
        }
    }

    // Shows a pushed notification or vibration; every outcome is acked.
    private fun handlePush(push: Incoming.Push) {
        try {
            when (push.kind) {
                "notification" -> {
                    val notification = push.notification
                    if (notification == null) {
                        socket.ack(push.opId, false, "notification has no title")
                    } else {
                        when (notification.category) {
                            "self-report" ->
                                notifier.showSelfReport(
                                    push, clock.wallMs(), SelfReportPrompt.questions(notification.dataJson))
                            "agent-question" -> notifier.showAgentQuestion(push)
                            else -> notifier.showNotification(push)
                        }
                        // Acked only after the notification was shown. If showing it throws, the
                        // catch sends a failed ack instead.
                        socket.ack(push.opId, true)
                    }
                }
                "vibration" -> {
                    notifier.vibrate(vibrationMs(push.payloadJson))
                    socket.ack(push.opId, true)
                }
                else -> socket.ack(push.opId, false, "unsupported")
            }
        } catch (e: Throwable) {
            log.warn("push ${push.kind} failed", e)
            // Guarded so a failing ack does not escape the catch.
            attempt("push ack", Unit) { socket.ack(push.opId, false, brief(e)) }
        }
    }

    // Collector thread: validates, stores and applies a desired collection config, then acks it
    // and reports the applied config.
    private fun applyDesiredConfig(m: Incoming.ConfigDesired) {
        try {
            val values = m.configJson
            if (values == null) {
                socket.ack(m.opId, false, "config must be an object")
                return
            }
            if (m.version < 1) {
                socket.ack(m.opId, false, "version must be at least 1")
                return
            }
            val config = try {
                CollectionConfig.fromDesired(JSONObject(values))
            } catch (e: IllegalArgumentException) {
                socket.ack(m.opId, false, e.message ?: "invalid config")
                return
            }
            // Saved before applying. If saving throws, nothing changes and the catch acks the
            // failure.
            collectionConfigStore.save(m.version, config)
            applyConfig(config)
            // Set only once applying succeeded, so config actual reports this version.
            appliedVersion = m.version
            socket.ack(m.opId, true)
            socket.sendOrQueue(ProtocolJson.configActual(
                clock.wallMs(), m.version, config.toJson().toString()))
            log.info("collection config v${m.version} applied: $config")
        } catch (e: Throwable) {
            log.warn("config ${m.opId} failed", e)
            attempt("config ack", Unit) { socket.ack(m.opId, false, brief(e)) }
        }
    }

    // Applies a collection config to the running collector, accelerometer and ppg controller.
    private fun applyConfig(config: CollectionConfig) {
        // Read before collectionConfig is overwritten.
        val previousUploadMs = collectionConfig.uploadMs
        collectionConfig = config
        settings = settings.copy(
            uploadMs = config.uploadMs,
            accelerometerPeriodUs = config.accelerometerPeriodUs,
        )
        // Left alone when unchanged, so the collector's running upload timer is not reset.
        if (config.uploadMs != previousUploadMs) {
            collector.setUploadInterval(config.uploadMs, clock.elapsedMs())
        }
        accel.setPeriod(config.accelerometerPeriodUs)
        ppg.configure(config.ppg)
    }

    // Short error text for acks.
    private fun brief(e: Throwable): String =
        (e.message ?: e.javaClass.simpleName).take(100)


    // --- helpers --------------------------------------------------------------------------------

    private inline fun <T> attempt(what: String, default: T, block: () -> T): T =
        try { block() } catch (e: Throwable) {
            log.warn(what + " failed", e)
            default
        }

    companion object {
        const val ACTION_CONFIG_CHANGED = "com.welrenor.watch.CONFIG_CHANGED"
        const val ACTION_PERMISSIONS_CHANGED = "com.welrenor.watch.PERMISSIONS_CHANGED"
        const val ACTION_TICK = "com.welrenor.watch.TICK"
        const val ACTION_UPLOAD_NOW = "com.welrenor.watch.UPLOAD_NOW"

        fun start(context: Context, action: String?) {
            // When collection is not allowed, an already running service is stopped rather than
            // started.
            if (!WatchApp.of(context).configStore.canCollect()) {
                context.stopService(Intent(context, CollectorService::class.java))
                return
            }
            context.startForegroundService(
                Intent(context, CollectorService::class.java).apply {
                    // With a null action the service starts with no action; only the first-start
                    // path runs.
                    if (action != null) this.action = action
                }
            )
        }
    }
}
