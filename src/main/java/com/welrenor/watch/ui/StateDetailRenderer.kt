/*
 * Draws a round watch detail screen on a fixed 466-pixel canvas, showing either one metric or the
 * combined state, and registers tap regions through `hit` as it draws. `draw` is the entry point.
 * It reuses a cached StateDetail while the dashboard instance, the minute and the side of the
 * forecast expiry stay the same; otherwise it builds a new one. It then paints the outer metric
 * sectors, the header, the value capsule with its changes, the chart, the summary rows and a time
 * scrubber. Every helper shares one Paint and reconfigures it, so each drawing call sets up the
 * paint right before it draws.
 */
package com.welrenor.watch.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import com.welrenor.watch.core.StateDetail
import com.welrenor.watch.core.WatchDashboard
import com.welrenor.watch.core.WatchMetric
import com.welrenor.watch.core.WatchPoint
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

/**
 * 状态详情页渲染器：画布 466×466，圆心 (233,233)。
 * 外圈四个维度扇区，中部为数值与趋势图。
 */
class StateDetailRenderer(private val hit: (RectF, String, () -> Unit) -> Unit) {

    /**
     * The one Paint shared by every helper. label, stroke and dot reset it, while width and the
     * arc-glyph baseline code only set the size and typeface, so a style set before a label call
     * is lost.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The StateDetail from the last draw. draw replaces it whenever its reuse check fails.
     */
    private var data: StateDetail? = null
    // 各扇区中心角（度，0 为 12 点，顺时针），与 WatchMetric.entries 顺序对应
    private val centres = doubleArrayOf(315.0, 45.0, 135.0, 225.0)

    // 图表底图点阵
    private val grid: Path = Path().apply {
        // Dots are spaced 6 px apart, from x 64 to 376 and from y 145 to 301. That gives 53
        // columns by 27 rows, 1431 circles, built once when the object is created.
        var x = 64
        while (x <= 380) {
            var y = 145
            while (y <= 305) {
                addCircle(x.toFloat(), y.toFloat(), 1.1f, Path.Direction.CW)
                y += 6
            }
            x += 6
        }
    }

    /**
     * Resets the paint first, so any stroke, dash or shader left from earlier is dropped. The y
     * value is the text baseline, and text is centred on x unless another alignment is passed.
     */
    private fun label(c: Canvas, s: String, x: Float, baseline: Float, size: Float, color: Int, bold: Boolean = false, align: Paint.Align = Paint.Align.CENTER) {
        p.reset(); p.isAntiAlias = true; p.color = color; p.textSize = size; p.textAlign = align
        p.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        c.drawText(s, x, baseline, p)
    }

    /**
     * Measures with the same size and typeface that label would use, so results line up with text
     * drawn at equal size and weight.
     */
    private fun width(s: String, size: Float, bold: Boolean = false): Float {
        p.textSize = size; p.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        return p.measureText(s)
    }

    /**
     * A null dash clears any path effect left from earlier. Otherwise the array becomes a
     * DashPathEffect with phase 0.
     */
    private fun stroke(color: Int, w: Float, dash: FloatArray? = null) {
        p.reset(); p.isAntiAlias = true; p.style = Paint.Style.STROKE; p.color = color; p.strokeWidth = w
        p.strokeCap = Paint.Cap.ROUND; p.strokeJoin = Paint.Join.ROUND
        p.pathEffect = dash?.let { DashPathEffect(it, 0f) }
    }

    /**
     * Angles are Canvas degrees: 0 is 3 o'clock and positive values sweep clockwise, on a circle
     * centred at (233,233). A zero or negative sweep draws nothing, so a value of 0 leaves only
     * the track visible.
     */
    private fun arc(c: Canvas, r: Float, start: Float, sweep: Float, color: Int, w: Float) {
        if (sweep <= 0f) return
        stroke(color, w)
        c.drawArc(233f - r, 233f - r, 233f + r, 233f + r, start, sweep, false, p)
    }

    /**
     * Scales each channel and returns an opaque colour; for example, (200,100,50) at 0.5 becomes
     * (100,50,25).
     */
    private fun dim(color: Int, rate: Float): Int = Color.rgb(
        (Color.red(color) * rate).roundToInt(), (Color.green(color) * rate).roundToInt(), (Color.blue(color) * rate).roundToInt(),
    )

    /**
     * Keeps the RGB and sets alpha from a 0–1 fraction; for example, 0.12 gives alpha 31.
     */
    private fun alpha(color: Int, value: Float): Int = Color.argb((255 * value).roundToInt(), Color.red(color), Color.green(color), Color.blue(color))

    /**
     * Draws the fill, then outlines it with the same paint switched to stroke mode.
     */
    private fun dot(c: Canvas, x: Float, y: Float, r: Float, fill: Int, edge: Int = Color.BLACK, edgeWidth: Float = 1.5f) {
        p.reset(); p.isAntiAlias = true; p.color = fill
        c.drawCircle(x, y, r, p)
        stroke(edge, edgeWidth)
        c.drawCircle(x, y, r, p)
    }

    /**
     * Formats as hour:minute in the device's default time zone.
     */
    private fun clock(at: Long): String = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(at))

    /**
     * A null cursor means live mode at the current time, and a null selected means the combined
     * state. choose and goNow are only handed to hit; they are not called while drawing.
     */
    fun draw(c: Canvas, model: WatchDashboard, selected: WatchMetric?, cursor: Long?, choose: (WatchMetric?) -> Unit, goNow: () -> Unit) {
        val now = System.currentTimeMillis()
        // The cache is kept only if the dashboard is the same object, the epoch minute is the same
        // (ms / 60000), and both times fall on the same side of forecastValidUntil. For example, a
        // cache built at 12:00:59.9 is rebuilt at 12:01:00.1.
        val current = data?.takeIf {
            it.dashboard === model &&
                it.now / 60_000L == now / 60_000L &&
                (it.now < model.forecastValidUntil) == (now < model.forecastValidUntil)
        } ?: StateDetail(model, now).also { data = it }
        val selectedAt = cursor ?: now
        val metricColor = selected?.let { tint(it) } ?: CYAN
        val value = current.value(selected, cursor)
        val reading = selected?.let { model.readings[it] }
        // Applies only to a selected metric that has a reading. It is true when the reading is
        // flagged stale or is older than freshMinutes; with freshMinutes = 10, a 12-minute-old
        // point counts. The !! holds because reading is non-null only when selected is.
        val staleLive = reading != null && (reading.stale || now - reading.point.at > selected!!.freshMinutes * 60_000L)

        drawArcs(c, current, selected, cursor, choose)

        label(c, clock(selectedAt), 233f, 28f, 18f, WHITE, true)
        label(c, selected?.title ?: "综合状态", 233f, 56f, 21f, WHITE, true)
        hit(RectF(153f, 34f, 313f, 63f), "返回综合状态") { choose(null) }

        // In live mode with a stale reading, the comparison with yesterday is dropped, so the
        // change reads "—".
        val previousValue = if (cursor == null && staleLive) null else StateDetail.interpolate(current.yesterday(selected), selectedAt)
        // Always holds the change versus yesterday; the change versus now is added only while
        // browsing.
        val changes = buildList {
            add(delta(value, previousValue, selected) to "较昨日")
            if (cursor != null) add(delta(value, current.current(selected), selected) to "较现在")
        }
        val number = value?.roundToInt()?.toString() ?: "—"
        val numberWidth = width(number, 54f, true)
        // The widest change row is measured the same way the loop below lays it out: change text,
        // a 5 px gap, then the caption.
        val changeWidth = changes.maxOf { width(it.first.first, 16f, true) + 5f + width(it.second, 11f) }
        val capsuleGap = 10f
        // 40 px holds the small ring and its gap, followed by the number, a 10 px gap and the
        // change column; the whole capsule is centred. For example, a 60 px number and a 70 px
        // column give 180 px, starting at x 143.
        val capsuleWidth = 40f + numberWidth + capsuleGap + changeWidth
        val capsuleLeft = (466f - capsuleWidth) / 2f
        // Shifts the origin so that arc(), which draws around (233,233), centres the radius-11
        // ring at (capsuleLeft + 15, 94).
        c.save(); c.translate(capsuleLeft + 15f - 233f, 94f - 233f)
        arc(c, 11f, -90f, 359.9f, dim(metricColor, 0.28f), 4.5f)
        // A 0–100 value becomes degrees by multiplying by 3.6, capped just below a full turn like
        // the track.
        value?.let { arc(c, 11f, -90f, (it.toFloat() * 3.6f).coerceIn(0f, 359.9f), metricColor, 4.5f) }
        c.restore()
        label(c, number, capsuleLeft + 40f, 112f, 54f, WHITE, true, Paint.Align.LEFT)

        changes.forEachIndexed { index, (change, text) ->
            val y = if (changes.size == 1) 99f else 89f + index * 20f
            val x = capsuleLeft + 40f + numberWidth + capsuleGap
            label(c, change.first, x, y, 16f, change.second, true, Paint.Align.LEFT)
            label(c, text, x + width(change.first, 16f, true) + 5f, y, 11f, MUTED, align = Paint.Align.LEFT)
        }

        // Cases are checked in order: a missing value comes first, then browsing in the future or
        // past, then a stale live reading.
        val context = when {
            value == null && cursor == null -> "暂无可用记录"
            value == null && selectedAt > now -> "此时暂无预测"
            value == null -> "此时暂无记录"
            cursor != null && selectedAt > now -> "预测 · 下方为最近依据"
            cursor != null -> "实际 · 下方为最近依据"
            staleLive -> "${clock(reading!!.point.at)} 记录 · 非实时"
            else -> ""
        }
        if (context.isNotEmpty()) {
            label(
                c,
                context,
                233f,
                132f,
                11f,
                MUTED,
            )
        }

        val history = current.history(selected)
        val target = StateDetail.commonRange(history)
        // Passing a null value when a live reading is stale keeps the chart from drawing the
        // selected-value dot.
        drawChart(c, current, selected, selectedAt, if (cursor == null && staleLive) null else value, metricColor, target, cursor != null)
        if (history.isEmpty() && current.forecast(selected).isEmpty()) {
            label(c, if (model.stateAllowed) "等待状态数据" else "需要状态读取授权", 233f, 235f, 18f, MUTED)
        }

        // Highest, lowest and mean use the metric's whole history, not only the points visible in
        // the chart.
        val summary = if (history.isEmpty()) listOf("最高" to "—", "最低" to "—", "均值" to "—")
        else listOf("最高" to history.maxOf { it.value }.roundToInt().toString(), "最低" to history.minOf { it.value }.roundToInt().toString(), "均值" to history.map { it.value }.average().roundToInt().toString())
        pairs(c, summary, 350f, 13f, 18f, 14f, WHITE, true)

        if (selected != null) {
            val facts = model.facts[selected].orEmpty().map { it.label to it.value }
            pairs(c, facts, 371f, 12f, 14f, 12f, Color.rgb(215, 216, 219), true)
        } else label(c, "四项等权 · 负荷与打断反向计分", 233f, 371f, 12f, MUTED)

        // 浏览时显示“回到现在”按钮，否则说明色带含义
        if (cursor != null) {
            p.reset(); p.isAntiAlias = true; p.color = Color.rgb(28, 29, 33)
            c.drawRoundRect(183f, 384f, 283f, 414f, 15f, 15f, p)
            label(c, "回到现在", 233f, 404f, 14f, WHITE)
            // The tap area extends past the drawn button (183–283 by 384–414) on every side.
            hit(RectF(174f, 378f, 292f, 420f), "回到现在", goNow)
        } else if (target != null) {
            label(c, "色带为今日常见范围", 233f, 401f, 11f, MUTED)
        }

        // Gives the selected time's position between current.start and latestTime, clamped to 0–1.
        // The divisor is at least 1 ms, so an empty span gives 0 or 1 rather than dividing by
        // zero.
        val fraction = ((selectedAt - current.start).toDouble() / (current.latestTime() - current.start).coerceAtLeast(1L)).coerceIn(0.0, 1.0).toFloat()
        // The scrubber track spans 32 degrees around 3 o'clock at radius 228.
        arc(c, 228f, -16f, 32f, Color.rgb(46, 47, 52), 4f)
        val handleCenter = -16f + 32f * fraction
        // The handle is 8 degrees wide and clipped to the track ends; at fraction 0 its centre is
        // -16, so it draws from -16 to -12.
        arc(c, 228f, maxOf(-16f, handleCenter - 4f), minOf(16f, handleCenter + 4f) - maxOf(-16f, handleCenter - 4f), WHITE, 4f)
    }

    /**
     * The difference is rounded before its sign is tested, so a change of 0.4 shows as "±0".
     */
    private fun delta(value: Double?, previous: Double?, metric: WatchMetric?): Pair<String, Int> {
        if (value == null || previous == null) return "—" to SECONDARY
        val rounded = (value - previous).roundToInt()
        if (rounded == 0) return "±0" to SECONDARY
        // 负荷与打断越低越好
        val lowerIsBetter = metric == WatchMetric.LOAD || metric == WatchMetric.INTERRUPTION
        // A null metric counts as higher-is-better. For LOAD, +3 is shown as "▲ 3" in red.
        val good = (rounded > 0) == !lowerIsBetter
        return "${if (rounded > 0) "▲" else "▼"} ${kotlin.math.abs(rounded)}" to if (good) Color.rgb(74, 222, 128) else Color.rgb(255, 107, 107)
    }

    /**
     * Centres one row of label–value pairs. Each pair is label width + 4 + value width, with gap
     * between pairs; an empty list draws nothing.
     */
    private fun pairs(c: Canvas, values: List<Pair<String, String>>, y: Float, small: Float, large: Float, gap: Float, color: Int, bold: Boolean) {
        if (values.isEmpty()) return
        val widths = values.map { width(it.first, small) + 4f + width(it.second, large, bold) }
        var x = (466f - widths.sum() - gap * (values.size - 1)) / 2f
        values.forEachIndexed { index, item ->
            label(c, item.first, x, y, small, MUTED, align = Paint.Align.LEFT)
            label(c, item.second, x + width(item.first, small) + 4f, y, large, color, bold, Paint.Align.LEFT)
            x += widths[index] + gap
        }
    }

    /**
     * advance is an estimated width from a per-character ratio, not a measured one.
     */
    private data class ArcChar(val ch: Char, val size: Float, val color: Int, val bold: Boolean, val advance: Float)

    /**
     * 外圈四个维度扇区：底轨、数值弧，以及沿弧逐字排布的标题与数值。
     */
    private fun drawArcs(c: Canvas, current: StateDetail, selected: WatchMetric?, at: Long?, choose: (WatchMetric?) -> Unit) {
        val naturalRadius = 212f
        val textRadius = 182f
        WatchMetric.entries.forEachIndexed { index, metric ->
            val centre = centres[index]
            val active = selected == metric
            val dimmed = selected != null && !active
            val color = tint(metric)
            val value = current.value(metric, at)
            val width = if (active) 20f else 15f
            val sweep = 68f

            // Converts the clock-style centre to a Canvas angle (minus 90) and backs off half of
            // the 68-degree sweep; centre 315 starts at 191.
            val trackStart = (centre - 34 - 90).toFloat()
            arc(c, naturalRadius, trackStart, sweep, dim(color, 0.22f), width)
            // The filled part covers value/100 of the sector's sweep.
            if (value != null) arc(c, naturalRadius, trackStart, sweep * value.toFloat() / 100f, if (dimmed) dim(color, 0.45f) else color, width)

            val titleSize = if (active) 15f else 14f
            val segments = listOf(
                Triple("${metric.title} ", titleSize, if (dimmed) Color.rgb(94, 96, 102) else SECONDARY),
                Triple(value?.roundToInt()?.toString() ?: "—", if (active) 30f else 27f, if (dimmed) dim(color, 0.5f) else color),
            )
            val chars = buildList {
                segments.forEachIndexed { segmentIndex, (text, size, textColor) ->
                    text.forEach { ch ->
                        val ratio = when {
                            // Estimated advance as a fraction of font size: space 0.30, characters
                            // above U+00FF 1.04, all others 0.62. For example, a digit at size 27
                            // advances 16.74 px.
                            ch == ' ' -> 0.30f
                            ch.code > 0xFF -> 1.04f
                            else -> 0.62f
                        }
                        // Only the second segment, the number, is bold.
                        add(ArcChar(ch, size, textColor, segmentIndex == 1, size * ratio))
                    }
                }
            }
            val total = chars.sumOf { it.advance.toDouble() }
            var drawn = 0.0
            // 下半圆的扇区反向排字并翻转，使文字保持正向可读
            val lowerHalf = centre > 90.0 && centre < 270.0
            chars.forEach { char ->
                val charCenter = drawn + char.advance / 2.0
                drawn += char.advance
                // Turns the distance from the text's middle into degrees along the circle: arc
                // length / radius in radians, converted to degrees. For example, 20 px at radius
                // 182 is about 6.3 degrees.
                val offset = (charCenter - total / 2.0) * 180.0 / Math.PI / textRadius
                val degrees = if (lowerHalf) centre - offset else centre + offset
                val radians = Math.toRadians(degrees - 90.0)
                val x = 233f + textRadius * kotlin.math.cos(radians).toFloat()
                val y = 233f + textRadius * kotlin.math.sin(radians).toFloat()
                c.save()
                // Glyphs are turned to follow the tangent; in the lower half the extra 180 degrees
                // keeps them upright.
                val rotation = if (lowerHalf) degrees - 180.0 else degrees
                c.rotate(rotation.toFloat(), x, y)
                p.textSize = char.size; p.typeface = Typeface.create("sans-serif", if (char.bold) Typeface.BOLD else Typeface.NORMAL)
                // ascent is negative, so this baseline puts the glyph's vertical middle on the
                // circle point.
                val baseline = y - (p.ascent() + p.descent()) / 2f
                label(c, char.ch.toString(), x, baseline, char.size, char.color, char.bold)
                c.restore()
            }

            // 各扇区的点击热区
            val target = when (index) {
                // The rectangles sit at the four corners, matching centres 315, 45, 135 and 225 in
                // that order.
                0 -> RectF(46f, 62f, 142f, 126f)
                1 -> RectF(324f, 62f, 420f, 126f)
                2 -> RectF(324f, 340f, 420f, 404f)
                else -> RectF(46f, 340f, 142f, 404f)
            }
            // Tapping the active sector clears the selection; tapping any other selects it.
            hit(target, if (active) "返回综合状态" else "查看${metric.title}") { choose(if (active) null else metric) }
        }
    }

    /**
     * The plot area is x 61–381 and y 142–306, with the selected time fixed on the x = 233 line.
     */
    private fun drawChart(c: Canvas, current: StateDetail, metric: WatchMetric?, selectedAt: Long, value: Double?, color: Int, target: Pair<Double, Double>?, browsing: Boolean) {
        val chartHeight = 306f - 142f
        // 横轴每小时 40px，所选时刻居中；只取其前后 265 分钟内的点。
        fun xOf(t: Long) = ((t - selectedAt) / 3_600_000.0 * 40).toFloat() + 233f
        fun visible(points: List<WatchPoint>) = points.filter { kotlin.math.abs(it.at - selectedAt) <= 265 * 60_000L }
        val history = visible(current.history(metric))
        val yesterday = visible(current.yesterday(metric))
        val forecast = visible(current.forecast(metric))
        val all = history + yesterday + forecast
        val domain = StateDetail.domain(all.filter { kotlin.math.abs(it.at - selectedAt) <= 265 * 60_000L })
        // Maps domain.first to the bottom edge (306) and domain.second to the top edge (142).
        fun yOf(v: Double) = 306f - ((v - domain.first) / (domain.second - domain.first) * chartHeight).toFloat()
        // 相邻点相隔超过 25 分钟时断开为新的一段
        fun chunks(points: List<WatchPoint>): List<List<WatchPoint>> {
            val result = mutableListOf<MutableList<WatchPoint>>()
            for (point in points) {
                // Points are taken in list order, and each is compared only with the last point of
                // the current run.
                if (result.isNotEmpty() && point.at - result.last().last().at <= StateDetail.GAP_MS) result.last().add(point)
                else result.add(mutableListOf(point))
            }
            return result
        }
        fun linePath(points: List<WatchPoint>): Path {
            val path = Path(); points.forEachIndexed { i, point -> if (i == 0) path.moveTo(xOf(point.at), yOf(point.value)) else path.lineTo(xOf(point.at), yOf(point.value)) }
            return path
        }

        // This clip stays in force until the restore after the selected-value dot, so the axis
        // labels fall outside it.
        c.save(); c.clipRect(61f, 142f, 381f, 306f)
        // 底图点阵
        p.reset(); p.isAntiAlias = true; p.color = Color.rgb(44, 45, 51); c.drawPath(grid, p)
        target?.let { common ->
            p.color = alpha(color, 0.12f); c.drawRect(61f, yOf(common.second), 381f, yOf(common.first), p)
        }

        // 实测曲线下方的渐变填充
        chunks(history).filter { it.size > 1 }.forEach { part ->
            val path = linePath(part)
            // Closes the run down to the chart bottom to make the fill area; runs with a single
            // point were filtered out above.
            path.lineTo(xOf(part.last().at), 306f); path.lineTo(xOf(part.first().at), 306f); path.close()
            p.reset(); p.isAntiAlias = true
            // Fades from 42% of the metric colour at the top to colour 0, fully transparent, at
            // the bottom.
            p.shader = LinearGradient(0f, 142f, 0f, 306f, alpha(color, 0.42f), 0, Shader.TileMode.CLAMP)
            c.drawPath(path, p)
        }

        // 预测区间带：只绘制上下界齐全且 0 ≤ 下界 ≤ 值 ≤ 上界 ≤ 100 的点。
        chunks(forecast.filter { val low = it.lower; val up = it.upper; low != null && 0.0 <= low && low <= it.value && up != null && it.value <= up && up <= 100.0 }).filter { it.size > 1 }.forEach { part ->
            val band = Path()
            // Traces the upper bounds forward, then the lower bounds backward, to form a closed
            // band.
            part.forEachIndexed { idx, point ->
                val px = xOf(point.at); val y = yOf(point.upper!!)
                if (idx == 0) band.moveTo(px, y) else band.lineTo(px, y)
            }
            part.reversed().forEach { point -> band.lineTo(xOf(point.at), yOf(point.lower!!)) }
            band.close()
            p.reset(); p.isAntiAlias = true; p.color = alpha(color, 0.16f)
            c.drawPath(band, p)
        }

        // 浏览时用虚线标出当前时刻。
        if (browsing && xOf(current.now) in 61f..381f) { stroke(MUTED, 1f, floatArrayOf(2f, 3f)); c.drawLine(xOf(current.now), 142f, xOf(current.now), 306f, p) }
        // 昨日为灰色实线，预测为虚线，实测为实线。
        stroke(Color.rgb(110, 112, 118), 1.5f)
        // Drawing order puts yesterday at the bottom, then the forecast, with measured history on
        // top.
        chunks(yesterday).forEach { c.drawPath(linePath(it), p) }
        stroke(color, 2f, floatArrayOf(4f, 3f))
        chunks(forecast).forEach { c.drawPath(linePath(it), p) }
        stroke(color, 2.5f)
        chunks(history).forEach { c.drawPath(linePath(it), p) }

        // 实测数据点：每 30 分钟取最后一个。
        history.groupBy { it.at / (30 * 60_000L) }.values.map { bucket -> bucket.last() }.forEach { dot(c, xOf(it.at), yOf(it.value), 2.8f, color) }
        // Future forecast points get a black fill with a coloured edge.
        forecast.filter { it.at > current.now }.forEach { dot(c, xOf(it.at), yOf(it.value), 2.6f, Color.BLACK, color) }
        // 最新实测点。
        current.history(metric).lastOrNull()?.let { dot(c, xOf(it.at), yOf(it.value), 4.5f, color) }
        // 圈出未来预测中的最差点。
        if (forecast.size > 1) {
            val future = forecast.filter { it.at > current.now }
            future.let {
                // The worst point is the highest for LOAD and INTERRUPTION and the lowest
                // otherwise. It is not ringed within 12 px of the centre line.
                val peak = if (metric == WatchMetric.LOAD || metric == WatchMetric.INTERRUPTION) it.maxByOrNull { p -> p.value } else it.minByOrNull { p -> p.value }
                peak?.let { point -> if (xOf(point.at) in 61f..381f && kotlin.math.abs(xOf(point.at) - 233f) > 12f) { stroke(color, 1.5f); c.drawCircle(xOf(point.at), yOf(point.value), 7f, p) } }
            }
        }
        // 所选时刻的竖线，以及该时刻的昨日值与当前值。
        stroke(WHITE, 1.5f); c.drawLine(233f, 140f, 233f, 306f, p)
        // Yesterday's value at the selected time is interpolated from the visible points only.
        StateDetail.interpolate(yesterday, selectedAt)?.let { dot(c, 233f, yOf(it), 3.5f, Color.rgb(110, 112, 118)) }
        value?.let { dot(c, 233f, yOf(it), 5.5f, color, Color.BLACK, 2f) }

        c.restore()

        // Y 轴刻度：跨度不超过 70 时每 10 一格，否则每 20 一格。
        val step = if (domain.second - domain.first <= 70.0) 10 else 20
        // Starts at the first multiple of step at or above the domain's lower end. For example, a
        // domain of 23–81 has a span of 58, giving step 10 and ticks from 30 to 80.
        var tick = (kotlin.math.ceil(domain.first / step) * step).roundToInt()
        while (tick <= domain.second) {
            stroke(Color.rgb(110, 112, 118), 1f)
            c.drawLine(381f, yOf(tick.toDouble()), 385f, yOf(tick.toDouble()), p)
            label(c, tick.toString(), 389f, yOf(tick.toDouble()) + 5f, 14f, SECONDARY, align = Paint.Align.LEFT)
            tick += step
        }
        // X 轴：偶数整点标签，浏览时避开当前时刻标签。
        var axisTime = Instant.ofEpochMilli(selectedAt).atZone(current.zone).minusHours(5).withMinute(0).withSecond(0).withNano(0)
        var firstTick = true
        repeat(11) {
            val axisMillis = axisTime.toInstant().toEpochMilli()
            val tickX = xOf(axisMillis)
            // Only even hours are labelled, only within 8 px of the plot edges, and while browsing
            // not within 30 px of the now label.
            if (axisTime.hour % 2 == 0 && tickX in 61f + 8f..381f - 8f && !(browsing && kotlin.math.abs(tickX - xOf(current.now)) < 30f)) {
                // Only the first label drawn carries the hour suffix.
                label(c, "${axisTime.hour}${if (firstTick) "时" else ""}", tickX, 324f, 14f, Color.rgb(154, 156, 161))
                firstTick = false
            }
            axisTime = axisTime.plusHours(1)
        }
        // The current-time label is shown only when it lies at least 20 px inside the plot.
        if (browsing && xOf(current.now) in 61f + 20f..381f - 20f) label(c, clock(current.now), xOf(current.now), 324f, 14f, SECONDARY)
    }

    companion object {
        private val WHITE = Color.WHITE
        private val MUTED = Color.rgb(142, 144, 149)
        private val SECONDARY = Color.rgb(181, 182, 186)
        private val CYAN = Color.rgb(0, 224, 224)

        /**
         * Each metric has a fixed colour, used for its sector and, when selected, for the capsule
         * and the chart.
         */
        fun tint(metric: WatchMetric) = Color.parseColor(when (metric) { WatchMetric.ENERGY -> "#FF7A00"; WatchMetric.LOAD -> "#B14CFF"; WatchMetric.INTERRUPTION -> "#00E05A"; WatchMetric.FOCUS -> "#0A84FF" })
    }
}
