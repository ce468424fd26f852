/*
 * Draws the dashboard's day as a 466×466 ring face PNG, saves it to app storage and to a shared
 * Downloads entry, and tells the launcher to reload the face when it is selected and the home
 * screen is showing. start() connects three triggers to render(): dashboard changes, date,
 * timezone and screen-on broadcasts, and a two-minute main-thread tick. render() reads the model
 * on the caller's thread, then draws, compresses, hashes and stores on one daemon worker, so
 * writes happen one at a time. A SHA-256 signature skips rewriting an unchanged image, and
 * lastPublished limits the update broadcast to one per new image. selected() and homeVisible() are
 * synchronized and cached because both the main thread and the worker call them.
 */
package com.welrenor.watch.ui

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextPaint
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.AtomicFile
import com.welrenor.watch.WatchApp
import com.welrenor.watch.core.WatchDashboard
import com.welrenor.watch.core.WatchEvent
import com.welrenor.watch.core.WatchTimeline
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors

class EngineFaceSync(private val app: WatchApp) {
    /**
     * Call once. A second call would register another receiver and start a second tick loop.
     */
    fun start() {
        app.dashboard.observe(changed)
        app.registerReceiver(receiver, IntentFilter().apply {
            addAction(Intent.ACTION_DATE_CHANGED); addAction(Intent.ACTION_TIMEZONE_CHANGED); addAction(Intent.ACTION_SCREEN_ON)
        })
        // The tick is posted, not run, so its first pass happens on the main looper after start()
        // returns.
        main.post(tick)
        render()
    }
    fun refreshWhenHome() = render()
    /**
     * The power check comes first, so the provider call and usage query are skipped while the
     * screen is off.
     */
    fun dialVisible(): Boolean = power.isInteractive && selected() && homeVisible()

    @Synchronized
    private fun homeVisible(): Boolean = runCatching {
        // On OWW261 the launcher settings must show the face with the picker closed.
        if (
            Build.MODEL == "OWW261" && (
                Settings.System.getInt(app.contentResolver, "watch_face_flag", 0) != 1 ||
                    Settings.System.getInt(app.contentResolver, "watch_face_picker_show", 0) != 0
                )
        ) return@runCatching false
        // Usage events can only be read with the usage-stats app op. Without MODE_ALLOWED the home
        // screen is treated as hidden.
        val appOps = app.getSystemService(AppOpsManager::class.java)
        val access = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            app.packageName
        )
        if (access != AppOpsManager.MODE_ALLOWED) return@runCatching false
        val now = System.currentTimeMillis()
        // Within 200 ms of the last query, the tracked activity is reused. For example, a query at
        // 10_000 answers a call at 10_150 from memory, but a call at 10_200 queries again.
        if (now in usageQueriedAt until usageQueriedAt + 200) return@runCatching foregroundActivity == LAUNCHER_ACTIVITY

        // Replay usage events since the last query (or the last day) to track the foreground activity.
        val start = if (usageQueriedAt in 1..now) usageQueriedAt - 1_000 else now - 24 * 60 * 60_000
        val usage = app.getSystemService(UsageStatsManager::class.java)
        val events = usage.queryEvents(start, now)
        // One Event instance is reused and refilled by each getNextEvent.
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            when (event.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED -> foregroundActivity = event.className
                // A pause clears the name only if it matches, so a late pause from another
                // activity keeps the resumed one.
                UsageEvents.Event.ACTIVITY_PAUSED -> if (foregroundActivity == event.className) foregroundActivity = null
            }
        }
        // The stamp is set only after a full replay. If an exception happens first, the next call
        // replays from the same start.
        usageQueriedAt = now
        foregroundActivity == LAUNCHER_ACTIVITY
    }.getOrDefault(false)

    @Synchronized
    private fun selected(): Boolean = runCatching {
        val now = System.currentTimeMillis()
        // The launcher answer is cached for 1.5 s.
        if (now in selectionQueriedAt until selectionQueriedAt + 1_500) return@runCatching selectedCache
        // A match with any of the three names counts. A null bundle or a missing key gives null,
        // which matches none.
        val targets = setOf("Personal OS \u00b7 \u65e5\u73af", "Personal OS \u00b7 \u65e5\u74b0", "Personal OS Day Ring")
        val faceInfo = app.contentResolver.call(
            Uri.parse("content://com.heytap.wearable.launcher.watchface.CurrentWatchfaceInfo"),
            "method_get_watchface_power_info",
            null,
            null
        )
        selectedCache = targets.contains(faceInfo?.getString("key_current_watch_face_name"))
        // On failure neither the cache nor the stamp changes, so the next call asks the provider
        // again.
        selectionQueriedAt = now
        selectedCache
    }.getOrDefault(false)

    private fun render() {
        // The model reference is taken on the calling thread before the work is handed to the
        // worker.
        val model = app.dashboard.model
        // Each stage logs its exception and abandons the pass, so a failed render leaves the
        // stored image and signature unchanged.
        worker.execute {
            val data = try {
                val now = System.currentTimeMillis()
                val zone = ZoneId.systemDefault()
                val is24Hour = DateFormat.is24HourFormat(app)
                timeline(model, now, zone, is24Hour)
            } catch (error: Exception) {
                app.log.warn("system face timeline export failed", error)
                return@execute
            }.let { bitmap ->
                try {
                    ByteArrayOutputStream().use { output ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                        // The bitmap is recycled as soon as compress has finished, because it is
                        // not used again.
                        bitmap.recycle()
                        output.toByteArray()
                    }
                } catch (error: Exception) {
                    app.log.warn("system face timeline export failed", error)
                    return@execute
                }
            }
            try {
                // The signature is a hex SHA-256 of the PNG bytes. Identical images give equal
                // signatures, so the write and publish are skipped.
                val nextSignature = MessageDigest.getInstance("SHA-256").digest(data)
                    .joinToString("") { "%02x".format(it) }
                if (nextSignature != signature) {
                    // getExternalFilesDir can return null when storage is unavailable.
                    // checkNotNull then throws, and the outer catch logs it.
                    val root = checkNotNull(app.getExternalFilesDir(null))
                    val image = File(root, "watchface/timeline.png")
                    // mkdirs returns false for a folder that already exists, so isDirectory
                    // accepts that case.
                    check(image.parentFile?.let { it.mkdirs() || it.isDirectory } == true)
                    // AtomicFile writes to a side file and only replaces the image on finishWrite,
                    // so readers never see half a PNG. failWrite throws the partial file away.
                    val store = AtomicFile(image)
                    val stream = store.startWrite()
                    try {
                        stream.write(data)
                        store.finishWrite(stream)
                    } catch (error: Exception) {
                        store.failWrite(stream)
                        throw error
                    }
                    // If publish throws, signature is not advanced, so the next render retries
                    // both the local write and the publish.
                    publish(data)

                    signature = nextSignature
                    app.log.info(
                        "system face timeline ready: plan=${model.planEvents.size}, " +
                            "actual=${model.actualEvents.size}, bound=${model.timelineBound}"
                    )
                }
                // The broadcast is separate from the write. An image written while the face was
                // hidden is still announced later, because lastPublished stays behind signature
                // until the home screen is visible.
                if (signature != lastPublished && power.isInteractive && selected() && homeVisible()) {
                    // setPackage limits delivery to the launcher package.
                    app.sendBroadcast(
                        Intent(ACTION_UPDATED)
                            .setPackage(ENGINE_PACKAGE)
                            .putExtra(EXTRA_PKG, PACKAGE)
                            .putExtra(EXTRA_FROM_STORE, false)
                    )
                    lastPublished = signature
                    app.log.info("system face timeline refresh requested while home visible")
                }
            } catch (error: Exception) {
                app.log.warn("system face timeline export failed", error)
            }
        }
    }

    /**
     * Copies the PNG into a single Downloads entry, found by display name, relative path and owner
     * package, and reused on later calls.
     */
    private fun publish(data: ByteArray) {
        val resolver = app.contentResolver
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val name = "personal_os_day_ring_timeline.png"
        val path = "Download/WelreNor/"
        // The lookup runs only when no URI is cached, so an entry created by an earlier process is
        // reused instead of duplicated.
        if (imageUri == null) resolver.query(
            collection,
            arrayOf(MediaStore.Downloads._ID),
            "${MediaStore.Downloads.DISPLAY_NAME}=? AND ${MediaStore.Downloads.RELATIVE_PATH}=? AND " +
                "${MediaStore.Downloads.OWNER_PACKAGE_NAME}=?",
            arrayOf(name, path, app.packageName),
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) imageUri = ContentUris.withAppendedId(collection, cursor.getLong(0))
        }
        // A new entry is inserted with IS_PENDING set to 1, so other apps cannot see it until the
        // update below clears the flag.
        val uri = imageUri ?: checkNotNull(resolver.insert(collection, ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.RELATIVE_PATH, path)
            put(MediaStore.Downloads.MIME_TYPE, "image/png")
            put(MediaStore.Downloads.IS_PENDING, 1)
        })).also { imageUri = it }
        // "wt" truncates, so a shorter PNG leaves no bytes of the older one. A failed write forgets
        // the entry (the user may have deleted it), so the next render looks it up or inserts it.
        runCatching { checkNotNull(resolver.openOutputStream(uri, "wt")).use { it.write(data) } }
            .onFailure { imageUri = null }.getOrThrow()
        // Clearing IS_PENDING on every publish makes a newly inserted entry visible. It changes
        // nothing for an entry that is already visible.
        resolver.update(
            uri,
            ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) },
            null,
            null
        )
    }

    companion object {
        const val PACKAGE = "com.heytap.wearable.enginewf.personal_os_day_ring"
        private const val ENGINE_PACKAGE = "com.heytap.wearable.launcher"
        private const val ACTION_UPDATED = "heytap.intent.action.ENGINE_WF_UPDATED"
        private const val EXTRA_PKG = "key_pkg"
        private const val EXTRA_FROM_STORE = "key_from_store"
        private const val LAUNCHER_ACTIVITY = "com.heytap.wearable.launcher.Launcher"

        /**
         * Draws around the centre (233, 233). The rings appear only when the data was synced today
         * and the calendars are bound.
         */
        private fun timeline(
            model: WatchDashboard,
            now: Long,
            zone: ZoneId,
            is24Hour: Boolean
        ): Bitmap {
            val bitmap = Bitmap.createBitmap(466, 466, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            }
            val local = Instant.ofEpochMilli(now).atZone(zone)
            val date = local.toLocalDate()
            // Synced means syncedAt falls on today's local date. A sync at 23:59 counts as
            // unsynced after midnight.
            val synced = model.syncedAt > 0L &&
                Instant.ofEpochMilli(model.syncedAt).atZone(zone).toLocalDate() == date
            if (synced && model.timelineBound) {
                // Actual events get now as actualEnd. Plan events are drawn twice: dashed on the
                // same radius with now as actualStart, then thin at radius 201. Later rings are
                // painted over earlier ones.
                timelineRing(date, zone, paint, canvas, model.actualEvents, 218f, 13f, now)
                timelineRing(date, zone, paint, canvas, model.planEvents, 218f, 9f, Long.MAX_VALUE, now, true)
                timelineRing(date, zone, paint, canvas, model.planEvents, 201f, 5f, Long.MAX_VALUE)
            }
            paint.style = Paint.Style.FILL
            paint.color = Color.rgb(28, 29, 33)
            // The pill spans x 83–383 and y 218–276, so it is centred on y 247. A corner radius of
            // 29, half its height, gives fully round ends.
            canvas.drawRoundRect(RectF(83f, 218f, 383f, 276f), 29f, 29f, paint)
            val current = if (synced && model.timelineBound) {
                model.currentEvent(now) ?: model.nextEvent(now)
            } else {
                null
            }
            // The checks run in priority order: schedule permission first, then today's sync, then
            // calendar binding, then whether any event remains.
            val text = when {
                !model.scheduleAllowed -> "日程未授权"
                !synced -> "今日尚未同步"
                !model.timelineBound -> "计划 / 实际日历未绑定"
                current == null -> "今天暂无后续安排"
                else -> {
                    // Minutes are counted from the later of the event start and now, floored, and
                    // never below 1. For example, at 10:20 an event from 10:00 to 10:45 shows 25′,
                    // and one from 11:00 to 11:30 shows 30′.
                    val start = maxOf(current.start, now)
                    "${current.title} · ${((current.end - start) / 60_000).coerceAtLeast(1)}′"
                }
            }
            // The dot is grey when no event applies, otherwise it takes the event's category
            // colour.
            paint.color = if (current == null) Color.rgb(142, 144, 149) else timelineColor(current.category)
            canvas.drawCircle(107f, 247f, 6f, paint)
            paint.textAlign = Paint.Align.LEFT
            paint.color = Color.WHITE
            paint.textSize = 25f
            // The text starts at x 125, so a 244 px limit ends it by x 369, inside the pill's
            // right edge at 383.
            val ellipsized = TextUtils.ellipsize(
                text,
                TextPaint(paint),
                244f,
                TextUtils.TruncateAt.END
            ).toString()
            // Shifting the baseline by minus half of ascent plus descent centres the glyphs on y
            // 247.
            canvas.drawText(
                ellipsized,
                125f,
                247f - (paint.ascent() + paint.descent()) / 2f,
                paint
            )
            // The sync time uses HH:mm whatever the 12/24-hour setting.
            val clock = DateTimeFormatter.ofPattern("HH:mm").withZone(zone)
            timelineArcText(
                paint,
                canvas,
                DateTimeFormatter.ofPattern("EE M/d", Locale.CHINA).format(local),
                160f,
                true,
                "#E4E4E6"
            )
            // The label counts as fresh for up to 10 minutes. For example, a sync at 09:00 seen at
            // 09:12 gets the stale-data label.
            val updated = if (synced) {
                "${clock.format(Instant.ofEpochMilli(model.syncedAt))} " +
                    if (now - model.syncedAt <= 10 * 60_000L) "同步" else "旧数据"
            } else {
                "尚未同步"
            }
            timelineArcText(
                paint,
                canvas,
                updated,
                176f,
                false,
                "#B5B6BA"
            )
            // In 12-hour mode only an AM/PM marker is drawn, centred at (233, 207).
            if (!is24Hour) {
                paint.textSize = 12f
                paint.color = Color.rgb(142, 144, 149)
                paint.textAlign = Paint.Align.CENTER
                canvas.drawText(DateTimeFormatter.ofPattern("a", Locale.CHINA).format(local), 233f, 207f, paint)
            }
            return bitmap
        }

        /**
         * Color.parseColor throws on a malformed hex string. Inside render the outer catch logs
         * it.
         */
        private fun timelineColor(category: String): Int =
            Color.parseColor(
                WatchTimeline.colorHex(category)
            )

        private fun timelineRing(
            date: java.time.LocalDate,
            zone: ZoneId,
            paint: Paint,
            canvas: Canvas,
            events: List<WatchEvent>,
            radius: Float,
            strokeWidth: Float,
            actualEnd: Long,
            actualStart: Long = Long.MIN_VALUE,
            dashed: Boolean = false
        ) {
            val arcs = WatchTimeline.arcs(events, date, zone, actualEnd, actualStart)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            paint.strokeCap = Paint.Cap.BUTT
            paint.pathEffect = if (dashed) DashPathEffect(floatArrayOf(4f, 4f), 0f) else null
            arcs.forEach { arc ->
                paint.color = timelineColor(arc.category)
                // One degree per 4 minutes, midnight at the top.
                val sweep = ((arc.endMinute - arc.startMinute) / 4.0).toFloat()
                // A gap is cut from each end of every arc, 0.7° for arcs over 3° and 0.25°
                // otherwise, capped at a quarter of the sweep. A 1° arc keeps 0.5°, and the arc
                // from 360 to 480 minutes sweeps 30° starting at 0° and is drawn from 0.7° to
                // 29.3°.
                val wanted = if (sweep > 3f) 0.7f else 0.25f
                val inset = minOf(wanted, sweep / 4f)
                canvas.drawArc(
                    RectF(233f - radius, 233f - radius, 233f + radius, 233f + radius),
                    (arc.startMinute / 4.0 - 90).toFloat() + inset,
                    sweep - 2 * inset,
                    false,
                    paint
                )
            }
            // The dash effect is reset so it does not carry over to the fills and text drawn
            // afterwards.
            paint.pathEffect = null
        }

        /**
         * The half-circle path starts at 180°, the left side. Sweeping +180° runs over the top and
         * −180° runs under the bottom, so text on either arc reads left to right. CENTER alignment
         * places it at the arc's midpoint.
         */
        private fun timelineArcText(
            paint: Paint,
            canvas: Canvas,
            text: String,
            radius: Float,
            top: Boolean,
            color: String
        ) {
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = 19f
            paint.color = Color.parseColor(color)
            val path = Path().apply {
                addArc(
                    RectF(233f - radius, 233f - radius, 233f + radius, 233f + radius),
                    180f,
                    if (top) 180f else -180f
                )
            }
            // The vertical offset moves the baseline so the glyphs sit centred on the circle.
            canvas.drawTextOnPath(text, path, 0f, -(paint.ascent() + paint.descent()) / 2f, paint)
        }
    }

    /**
     * Digest of the PNG last written to both stores.
     */
    private var signature = ""
    /**
     * Digest of the image last announced to the launcher.
     */
    private var lastPublished = ""
    /**
     * Class name of the last resumed activity, rebuilt by replaying usage events.
     */
    private var foregroundActivity: String? = null
    /**
     * Cached Downloads entry. It is cleared when a write fails, so the entry is looked up or
     * inserted again.
     */
    private var imageUri: Uri? = null
    private var selectedCache = false
    private var selectionQueriedAt = 0L
    private var usageQueriedAt = 0L
    private val main = Handler(Looper.getMainLooper())
    /**
     * A daemon thread, so pending renders do not keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { work ->
        Thread(work, "watch-face-sync").apply { isDaemon = true }
    }
    private val power = app.getSystemService(PowerManager::class.java)
    private val changed: () -> Unit = { render() }
    /**
     * Reposts itself every 120 s no matter what. It refreshes and renders only while the screen is
     * on and the face is selected.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (power.isInteractive && selected()) {
                app.dashboard.refresh()
                render()
            }
            main.postDelayed(this, 120_000)
        }
    }
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A date or timezone change always re-renders, since the day ring and date label
            // depend on them. With the face selected, a second render follows the refresh.
            if (intent.action == Intent.ACTION_TIMEZONE_CHANGED || intent.action == Intent.ACTION_DATE_CHANGED) render()
            if (power.isInteractive && selected()) {
                app.dashboard.refresh()
                render()
            }
        }
    }
}
