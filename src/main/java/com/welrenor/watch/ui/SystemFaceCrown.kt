/*
 * Shows a rotary timeline cursor over the system dial while that dial is visible. A polling
 * runnable, a screen broadcast receiver and a settings observer all funnel into checkVisibility,
 * which either tears everything down or attaches a tiny transparent input window at the screen
 * centre. Scroll events from a rotary encoder or mouse feed DialCursor with the current minute of
 * day, and each accepted change lazily adds a full-screen CursorView that eases toward the new
 * position. The cursor view draws the dashboard event at that minute. A touch, a hidden dial or a
 * new day calls clear(), which removes both windows. Eight seconds without a change lets the
 * cursor fade back to now.
 */
package com.welrenor.watch.ui

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.ContentObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.TextPaint
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.welrenor.watch.WatchApp
import com.welrenor.watch.core.DialCursor
import com.welrenor.watch.core.WatchEvent
import com.welrenor.watch.core.WatchTimeline
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Adds a rotary timeline cursor over the system watch face. */
class SystemFaceCrown(private val app: WatchApp) {
  private val main = Handler(Looper.getMainLooper())
  private val windows: WindowManager = app.getSystemService(WindowManager::class.java)
  private val preferences: SharedPreferences = app.getSharedPreferences("face_interaction", Context.MODE_PRIVATE)
  private val cursor = DialCursor()
  private var input: View? = null
  private var visual: CursorView? = null
  /**
   * Local date of the last reset; a change of date clears the overlays so a cursor never carries
   * over into the next day.
   */
  private var day = LocalDate.now()

  /**
   * Reposts itself forever once posted; removing it before reposting, as the receiver does, keeps
   * a single chain pending.
   */
  private val monitor = object : Runnable {
    override fun run() {
      checkVisibility()
      // Poll faster while the input window is attached.
      main.postDelayed(this, if (input == null) 1_000L else 300L)
    }
  }

  /**
   * Posted eight seconds after each cursor change; it fades the view back to now only when
   * cursor.expire reports the cursor has lapsed.
   */
  private val idle = Runnable {
    if (cursor.expire(SystemClock.elapsedRealtime())) {
      visual?.returnToNow()
      app.log.info("system face crown returned to now")
    }
  }
  /**
   * Throttles the sample log to at most one line every 250 ms of elapsed time.
   */
  private var sampleLoggedAt = 0L
  /**
   * Elapsed-realtime deadline before which the input is not reattached; 0 means no yield.
   */
  private var yieldUntil = 0L

  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // Screen-on drops any yield so input can return at once; any other delivered action tears
      // the overlays down and refreshes the day.
      if (intent.action == Intent.ACTION_SCREEN_ON) yieldUntil = 0L else { clear(); day = LocalDate.now() }
      main.removeCallbacks(monitor)
      // Restarts the polling chain with a single re-check 350 ms later.
      main.postDelayed(monitor, 350)
    }
  }

  /**
   * Bound to the main handler, so checkVisibility always runs on the main thread.
   */
  private val sceneObserver = object : ContentObserver(main) {
    override fun onChange(selfChange: Boolean) { checkVisibility() }
  }

  fun start() {
    app.registerReceiver(receiver, IntentFilter().apply {
      addAction(Intent.ACTION_SCREEN_ON); addAction(Intent.ACTION_SCREEN_OFF); addAction(Intent.ACTION_DATE_CHANGED); addAction(Intent.ACTION_TIMEZONE_CHANGED)
    })
    for (name in listOf("watch_face_flag", "watch_face_picker_show")) {
      app.contentResolver.registerContentObserver(Settings.System.getUriFor(name), false, sceneObserver)
    }
    main.post(monitor)
  }
  /**
   * Defaults to true; the setter re-checks at once, so disabling removes the overlays without
   * waiting for the next poll.
   */
  var enabled: Boolean
    get() = preferences.getBoolean("crown", true)
    set(value) {
      preferences.edit().putBoolean("crown", value).apply()
      checkVisibility()
    }

  private fun checkVisibility() {
    if (day != LocalDate.now()) { clear(); day = LocalDate.now() }
    // All three must hold: the preference, overlay permission, and faceSync reporting the dial as
    // visible.
    val shouldShow = enabled && Settings.canDrawOverlays(app) && app.faceSync.dialVisible()
    if (!shouldShow) { clear(); return }
    // Reattach the input only once the yield period set by a touch has passed.
    if (input == null && SystemClock.elapsedRealtime() >= yieldUntil) attachInput()
  }

  private fun attachInput() {
    val metrics = app.resources.displayMetrics
    val view = object : View(app) {
      override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        // Returning false lets everything but scroll events from a mouse or rotary encoder pass on
        // untouched.
        if (event.action != MotionEvent.ACTION_SCROLL || (!event.isFromSource(InputDevice.SOURCE_MOUSE) && !event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER))) return false
        if (!app.faceSync.dialVisible()) { this@SystemFaceCrown.clear(); return false }
        // Prefer the rotary scroll axis and fall back to vertical scroll.
        val wheel = event.getAxisValue(MotionEvent.AXIS_SCROLL).takeIf { it != 0f } ?: event.getAxisValue(MotionEvent.AXIS_VSCROLL)
        val wall = ZonedDateTime.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis()), ZoneId.systemDefault())
        // Passes the wheel delta, the wall minute of day (14:05 gives 845) and elapsed time; a
        // true result means the cursor moved.
        val changed = cursor.rotate(wheel, wall.hour * 60 + wall.minute, SystemClock.elapsedRealtime())
        if (changed) {
          // Position and minute are read as non-null after a true rotate; any failure while adding
          // or moving the view logs and clears.
          runCatching { showCursor(cursor.position!!, cursor.minute!!) }.onFailure {
            app.log.warn("system face crown visual unavailable", it); clear()
          }
          WatchHaptics.tick(this)
          val now = SystemClock.elapsedRealtime()
          if (now - sampleLoggedAt >= 250) {
            val minute = cursor.minute; val position = cursor.position
            Log.i("WelreNor", "system face crown cursor minute=$minute wheel=$wheel position=$position")
            sampleLoggedAt = now
          }
          // Restarting the idle timer on every change means the fade-back happens eight seconds
          // after the last movement.
          main.removeCallbacks(idle)
          main.postDelayed(idle, 8_000)
        }
        return true
      }
      override fun onTouchEvent(event: MotionEvent): Boolean {
        // ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH. Clearing is posted so this
        // window is removed after its own event dispatch returns, and the 750 ms yield stops the
        // monitor from reattaching it straight away.
        if (event.action == MotionEvent.ACTION_OUTSIDE || event.action == MotionEvent.ACTION_DOWN) {
          // Step aside for a short while and tear down the overlay.
          yieldUntil = SystemClock.elapsedRealtime() + 750
          main.post { clear() }
        }
        return false
      }
    }
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)
    // The input is deliberately tiny and transparent; the detailed CursorView is
    // created only after the first real wheel event.
    val layout = WindowManager.LayoutParams(3, 3, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT).apply {
      gravity = Gravity.TOP or Gravity.START
      // Centres the 3×3 window; on a 466 px wide screen x is 232, so it covers pixels 232 to 234
      // around 233.
      x = metrics.widthPixels / 2 - 1; y = metrics.heightPixels / 2 - 1
      title = "Personal OS crown input"
    }
    // input is set only after addView succeeds, so a failure leaves it null and the next check
    // retries.
    runCatching { windows.addView(view, layout); input = view }.onFailure { app.log.warn("system face crown input unavailable", it) }
  }

  /**
   * Creates the full-screen view on first use. It is not touchable, so touches reach the face, and
   * it keeps the screen on while attached. An addView exception reaches the caller's runCatching.
   */
  internal fun showCursor(position: Double, minute: Int) {
    val view = visual ?: CursorView().also { new ->
      val layout = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT).apply { title = "Personal OS timeline cursor" }
      windows.addView(new, layout); visual = new
    }
    view.moveTo(position, minute)
  }

  /**
   * Safe to call repeatedly: each removal is guarded and both references are nulled. Cancelling
   * idle first stops a pending fade-back from acting on a removed view.
   */
  internal fun clear() { main.removeCallbacks(idle); cursor.cancel(); visual?.stopAnimation(); visual?.let { runCatching { windows.removeView(it) } }; visual = null; input?.let { runCatching { windows.removeView(it) } }; input = null }

  // A single non-interactive canvas draws the ring selection, cursor hand and time chip in one coordinate system.
  inner class CursorView : View(app) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL) }
    /**
     * shownMinute eases toward targetMinute; only shownMinute drives the hand, while
     * selectedMinute drives the text.
     */
    private var shownMinute = 0.0
    private var targetMinute = 0.0
    private var lastFrameAt = 0L
    private var framePending = false
    private var started = false
    private var selectedMinute = 0
    private var returning = false
    private var animation: ValueAnimator? = null
    private val follow = object : Runnable {
      override fun run() {
        framePending = false
        // The frame gap is clamped to 0–64 ms so a stalled frame cannot make the hand jump. With
        // 16 ms, the factor 1 − e^(−16/35) ≈ 0.37 shrinks a 10-minute gap to about 6.3.
        val now = SystemClock.elapsedRealtime(); val delta = (now - lastFrameAt).coerceIn(0, 64); lastFrameAt = now
        // Time-based easing, independent of the frame rate.
        shownMinute += (targetMinute - shownMinute) * (1 - kotlin.math.exp(-delta / 35.0))
        if (abs(targetMinute - shownMinute) < 0.02) shownMinute = targetMinute
        invalidate()
        // Frames continue until the snap inside 0.02 minute makes shown equal target.
        if (shownMinute != targetMinute) scheduleFrame()
      }
    }
    init { setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS) }
    fun stopAnimation() { animation?.cancel(); animation = null; removeCallbacks(follow); framePending = false }
    /**
     * framePending keeps at most one follow callback queued.
     */
    private fun scheduleFrame() { if (!framePending) { framePending = true; postOnAnimation(follow) } }
    fun moveTo(position: Double, minute: Int) {
      // Cancels any fade to now and restores full opacity, so a scroll during the fade takes over.
      animation?.cancel(); animation = null; alpha = 1f; selectedMinute = minute
      // Start from the current wall time on the first move and after returning to now.
      if (!started || returning) { removeCallbacks(follow); framePending = false; val wall = LocalTime.now(); shownMinute = wall.hour * 60 + wall.minute.toDouble(); started = true; lastFrameAt = SystemClock.elapsedRealtime() }
      returning = false
      targetMinute = position
      // Without a pending frame, the clock is reset so the first delta does not include the idle
      // time since easing stopped.
      if (!framePending) lastFrameAt = SystemClock.elapsedRealtime()
      scheduleFrame()
    }
    private fun animateToNow(minute: Double) {
      // Normalises into 0–1440; a shownMinute of −30 becomes 1410.
      val start = ((shownMinute % 1_440) + 1_440) % 1_440
      // Shortest way around the dial.
      val distance = (minute - start + 2_160) % 1_440 - 720
      // Take start 1410 and now 30: (30 − 1410 + 2160) % 1440 − 720 = 60, so it moves 60 minutes
      // forward across midnight while fading out over 180 ms.
      animation = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 180
        // At the end, the window is removed only if this view is still the current visual.
        addUpdateListener { value -> val progress = value.animatedValue as Float; shownMinute = start + distance * progress; alpha = 1f - progress; invalidate(); if (progress >= 1f && visual === this@CursorView) { runCatching { windows.removeView(this@CursorView) }; visual = null } }
        this.start()
      }
    }
    /**
     * returning makes the next moveTo start from wall time instead of the faded position.
     */
    fun returnToNow() { stopAnimation(); returning = true; val local = LocalTime.now(); animateToNow(local.hour * 60 + local.minute.toDouble()) }
    override fun onDraw(canvas: Canvas) {
      // Drawing uses a 466-unit square design, scaled to the shorter side and centred.
      val scale = min(width, height) / 466f
      canvas.save(); canvas.translate((width - 466 * scale) / 2, (height - 466 * scale) / 2); canvas.scale(scale, scale)
      // Clip to the circular display.
      canvas.clipPath(Path().apply { addCircle(233f, 233f, 233f, Path.Direction.CW) })
      val zone = ZoneId.systemDefault(); val now = System.currentTimeMillis()
      // Epoch milliseconds of the selected minute today, in the system zone.
      val selected = LocalDate.now(zone).atTime(selectedMinute / 60, selectedMinute % 60).atZone(zone).toInstant().toEpochMilli()
      val model = app.dashboard.model
      // Events are shown only if the dashboard model was synced today and the timeline is bound.
      val sameDay = model.syncedAt > 0 && Instant.ofEpochMilli(model.syncedAt).atZone(zone).toLocalDate() == LocalDate.now(zone)
      val historical = selected < now
      val events = if (historical) model.actualEvents else model.planEvents
      // End is exclusive; when events overlap, the one that started latest wins.
      val event = if (!sameDay || !model.timelineBound) null else events.filter { it.start <= selected && selected < it.end }.maxByOrNull { it.start }
      drawSelection(canvas, event, zone, now)
      // Four minutes per degree around a 24-hour dial, with −90° putting midnight at the top;
      // 06:00 (360) lands at the right.
      val radians = Math.toRadians(shownMinute / 4 - 90)
      paint.color = Color.WHITE; paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f; paint.strokeCap = Paint.Cap.ROUND
      // The hand runs from radius 190 to the edge, and its knob at radius 218 is a black ring
      // around a white dot.
      canvas.drawLine(x(radians, 190f), y(radians, 190f), x(radians, 232f), y(radians, 232f), paint)
      paint.style = Paint.Style.FILL; paint.color = Color.BLACK; canvas.drawCircle(x(radians, 218f), y(radians, 218f), 11.5f, paint)
      paint.color = Color.WHITE; canvas.drawCircle(x(radians, 218f), y(radians, 218f), 8.5f, paint)
      paint.color = Color.rgb(28, 29, 33); canvas.drawRoundRect(RectF(83f, 218f, 383f, 276f), 29f, 29f, paint)
      paint.textAlign = Paint.Align.CENTER; paint.textSize = 17f; paint.color = Color.rgb(181, 182, 186)
      val selectedTime = "%02d:%02d".format(Locale.ROOT, selectedMinute / 60, selectedMinute % 60)
      // The label marks the selection as current within one minute of now, and otherwise as past
      // or future according to historical.
      val tense = if (abs(selected - now) < 60_000) "现在" else if (historical) "回看" else "预览"
      canvas.drawText("$selectedTime · $tense", 233f, 236f, paint)
      // Precedence: the not-synced message, then the event title, then the empty message for past
      // or future.
      val primary = if (!sameDay || !model.timelineBound) "时间线尚未同步" else event?.title ?: if (historical) "此时暂无实际记录" else "此时暂无计划安排"
      // The category colour dot uses an empty category when there is no event.
      paint.color = Color.parseColor(WatchTimeline.colorHex(event?.category.orEmpty())); canvas.drawCircle(107f, 257f, 5f, paint)
      paint.color = Color.WHITE; paint.textSize = 21f; paint.textAlign = Paint.Align.LEFT
      // Truncates the text to 244 design units with a trailing ellipsis.
      val ellipsized = TextUtils.ellipsize(primary, TextPaint(paint), 244f, TextUtils.TruncateAt.END).toString()
      canvas.drawText(ellipsized, 125f, 262f, paint)
      canvas.restore()
    }
    private fun x(radians: Double, radius: Float) = 233f + cos(radians).toFloat() * radius
    private fun y(radians: Double, radius: Float) = 233f + sin(radians).toFloat() * radius
    private fun drawSelection(canvas: Canvas, event: WatchEvent?, zone: ZoneId, now: Long) {
      if (event == null) return
      // An event that has already started is passed the current time; a future one gets no limit.
      val arc = WatchTimeline.arcs(listOf(event), LocalDate.now(zone), zone, if (event.start < now) now else Long.MAX_VALUE).firstOrNull() ?: return
      paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f; paint.color = Color.WHITE; paint.strokeCap = Paint.Cap.ROUND
      val start = (arc.startMinute / 4 - 90).toFloat()
      val sweep = ((arc.endMinute - arc.startMinute) / 4f).toFloat()
      // Trims up to 0.5° at each end but never more than a quarter of the sweep; a 1° sweep is
      // drawn as 0.5°.
      val gap = minOf(0.5f, sweep / 4)
      // The oval is inset 2 units so the 3-unit stroke stays inside the clipped circle.
      canvas.drawArc(RectF(2f, 2f, 464f, 464f), start + gap, sweep - gap * 2, false, paint)
    }
  }
}
