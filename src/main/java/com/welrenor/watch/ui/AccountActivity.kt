/*
 * A watch account screen that pairs the watch through a device-authorization flow, toggles
 * collection consent, unbinds, and checks the server's watch release. render() builds the whole UI
 * in code, and each network call runs on one worker thread before its result is posted back to the
 * UI thread. Results are dropped if the activity is destroyed, the store partition changed, or the
 * generation counter moved on. Pairing goes from create(), which requests a code and shows a QR
 * image and short code, to poll(), which repeats the token exchange until success, a terminal
 * error or expiry. Polling only runs between onResume and onPause.
 */
package com.welrenor.watch.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.welrenor.shared.AccountClient
import com.welrenor.shared.AccountException
import com.welrenor.watch.BuildConfig
import com.welrenor.watch.CollectorService
import com.welrenor.watch.WatchApp
import org.json.JSONObject
import java.util.concurrent.Executors
import kotlin.math.max

class AccountActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs network calls one at a time in the order they were submitted; onDestroy
     * shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var column: LinearLayout
    private lateinit var status: TextView
    /**
     * Set while applyConsent changes the checkbox in code, so the change listener does not send
     * another PUT.
     */
    private var updatingConsent = false
    private var consentView: CheckBox? = null
    private var pendingCode: String? = null
    private var expiresAt = 0L
    private var interval = 5_000L
    /**
     * render, create and onDestroy bump this, and create/poll callbacks capture it. Example:
     * create captures 3, the user taps regenerate (now 4), and the late reply for 3 is ignored.
     */
    private var generation = 0
    private var polling = false

    private val app get() = WatchApp.of(this)

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); render() }

    override fun onResume() {
        super.onResume(); polling = true
        // After an expired code pendingCode is null, so polling does not resume.
        if (pendingCode != null) poll(generation)
        refreshConsent()
    }

    override fun onPause() {
        polling = false
        // Removes queued polls; a reply already in flight still arrives but does not reschedule,
        // because polling is false.
        main.removeCallbacksAndMessages(null)
        super.onPause()
    }

    override fun onDestroy() {
        // Invalidates outstanding create/poll callbacks before the worker is stopped.
        generation++
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun label(value: String, size: Float = 15f) = TextView(this).also {
        it.text = value; it.textSize = size; it.gravity = Gravity.CENTER; it.setPadding(0, 8, 0, 8); column.addView(it)
    }

    private fun button(value: String, action: () -> Unit) = Button(this).also {
        it.text = value; it.setOnClickListener { action() }; column.addView(it)
    }

    /**
     * Rebuilds the screen from scratch; clearing pendingCode and bumping generation abandons any
     * pairing in progress.
     */
    private fun render() {
        generation++
        pendingCode = null
        column = LinearLayout(this).also {
            it.orientation = LinearLayout.VERTICAL; it.gravity = Gravity.CENTER_HORIZONTAL; it.setPadding(38, 40, 38, 56)
        }
        setContentView(ScrollView(this).also { it.addView(column) })
        label(applicationInfo.loadLabel(packageManager).toString(), 22f)
        status = label("")
        val store = app.configStore
        // With no stored account the screen only offers pairing.
        if (store.load() == null) {
            label("在已登录的手机上确认绑定")
            button("生成绑定码") { create() }
        } else {
            label(store.email() ?: "旧版设备已连接")
            val consent = CheckBox(this)
            consent.text = "允许采集"
            consent.isChecked = store.canCollect()
            column.addView(consent)
            consentView = consent
            consent.setOnCheckedChangeListener { _, on ->
                if (updatingConsent) return@setOnCheckedChangeListener
                // Turning off takes effect locally at once; turning on waits for the server to
                // accept.
                if (!on) applyConsent(false)
                val active = store.load() ?: return@setOnCheckedChangeListener
                // Captured so a reply that arrives after the account changed is discarded.
                val partition = store.partition()
                consent.isEnabled = false
                worker.execute {
                    val result = runCatching {
                        AccountClient(app.http, store.baseUrl()).call(
                            "PUT",
                            "/api/v1/devices/${active.deviceId}/collection-consent",
                            JSONObject().put("collection_consent", on),
                            active.token,
                        )
                    }
                    runOnUiThread {
                        if (isDestroyed || partition != store.partition()) return@runOnUiThread
                        consent.isEnabled = true
                        result.onSuccess { applyConsent(on) }
                        result.onFailure {
                            // Any failure leaves consent off, whichever state was requested.
                            applyConsent(false)
                            status.text = it.message
                        }
                    }
                }
            }
            button("返回") { finish() }
            button("退出并解绑") {
                AlertDialog.Builder(this).setTitle("解绑此手表？").setNegativeButton("取消", null)
                    .setPositiveButton("解绑") { _, _ ->
                        val active = store.load() ?: return@setPositiveButton
                        // Without a token, confirming the dialog does nothing.
                        val token = active.token ?: return@setPositiveButton
                        worker.execute {
                            val result = runCatching { AccountClient(app.http, store.baseUrl()).call("POST", "/api/v1/auth/logout", token = token) }
                            runOnUiThread {
                                // Local data is cleared only after the server accepts the logout;
                                // render then shows the unpaired screen.
                                result.onSuccess { store.clearAccount(); app.resetAccount(); render() }
                                result.onFailure { status.text = it.message }
                            }
                        }
                    }.show()
            }
        }
        button("版本与连接诊断") {
            status.text = "正在检测…"
            worker.execute {
                val result = runCatching {
                    val body = AccountClient(app.http, store.baseUrl()).call("GET", "/api/v1/client-releases?platform=watch")
                    JSONObject(body)
                }
                runOnUiThread {
                    if (isDestroyed) return@runOnUiThread
                    result.onSuccess {
                        // A missing or blank version, or the literal text "null", counts as no
                        // published release.
                        val version = it.optString("version").ifBlank { null }?.takeIf { value -> value != "null" }
                        status.text = "当前 ${BuildConfig.VERSION_NAME}\n" +
                            "服务器连接正常\n" + (version?.let { value ->
                                if (it.optLong("version_code", 0L) > BuildConfig.VERSION_CODE) "可更新至 $value，请在手机获取安装包" else "已是当前发布版本"
                            } ?: "暂未发布更新目录")
                    }
                    result.onFailure { status.text = "连接检测失败，请检查网络后重试" }
                }
            }
        }
    }

    /**
     * Saves the setting, updates the checkbox without triggering its listener, and starts or stops
     * the collector service to match.
     */
    private fun applyConsent(on: Boolean) {
        app.configStore.setCollectionConsent(on)
        updatingConsent = true
        consentView?.isChecked = on
        updatingConsent = false
        if (on) CollectorService.start(this, null) else stopService(Intent(this, CollectorService::class.java))
    }

    private fun refreshConsent() {
        val store = app.configStore
        val active = store.load() ?: return
        // Accounts without a user id are not synced.
        if (store.userId() == null) return
        val partition = store.partition()
        worker.execute {
            val result = runCatching {
                JSONObject(
                    AccountClient(app.http, store.baseUrl()).call(
                        "GET",
                        "/api/v1/devices/${active.deviceId}/collection-consent",
                        token = active.token,
                    ),
                )
            }
            runOnUiThread {
                if (isDestroyed || partition != store.partition()) return@runOnUiThread
                // A reply without the field counts as consent off.
                result.onSuccess { applyConsent(it.optBoolean("collection_consent")) }
                result.onFailure { status.text = "采集权限尚未同步，请检查网络" }
            }
        }
    }

    private fun create() {
        // The new generation invalidates earlier create and poll callbacks, so only this request's
        // reply is shown.
        generation++
        val issued = generation
        status.text = "正在生成…"; pendingCode = null
        val body = JSONObject().put("kind", "watch").put("name", Build.MODEL)
            .put("model", Build.MODEL).put("installation_id", app.configStore.installationId())
        worker.execute {
            val result = runCatching {
                JSONObject(AccountClient(app.http, app.configStore.baseUrl()).call("POST", "/api/v1/device-authorizations", body))
            }
            runOnUiThread {
                if (issued != generation || isDestroyed) return@runOnUiThread
                result.onSuccess {
                    pendingCode = it.getString("device_code")
                    // expires_in is in seconds on the elapsed-realtime clock: 600 gives now +
                    // 600000 ms.
                    expiresAt = SystemClock.elapsedRealtime() + it.getLong("expires_in") * 1000
                    // The server interval is in seconds with a 5 s floor: 2 gives 5000, 8 gives
                    // 8000, and a missing value gives 5000.
                    interval = max(5_000L, it.optLong("interval", 5) * 1000)
                    column.removeAllViews()
                    label("手机确认绑定", 21f)
                    val verification = it.getString("verification_uri_complete")
                    val matrix = QRCodeWriter().encode(verification, BarcodeFormat.QR_CODE, 240, 240)
                    val bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.RGB_565)
                    // Copies the 240×240 bit matrix pixel by pixel, black where a bit is set.
                    for (y in 0 until 240) for (x in 0 until 240) bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
                    column.addView(ImageView(this).also { image -> image.setImageBitmap(bitmap); image.contentDescription = "临时设备绑定二维码" }, LinearLayout.LayoutParams(240, 240))
                    label(it.getString("user_code"), 26f)
                    label("或在手机「账号与设备」中输入短码")
                    // status must point at a new label, because removeAllViews detached the old
                    // one.
                    status = label("等待确认 · 10 分钟内有效")
                    button("重新生成") { create() }
                    // If the activity is paused here, onResume starts the first poll instead.
                    if (polling) main.postDelayed({ poll(issued) }, interval)
                }
                result.onFailure { status.text = it.message }
            }
        }
    }

    private fun poll(issued: Int) {
        // Stops when paused or when a newer generation has replaced this code.
        if (!polling || issued != generation) return
        if (SystemClock.elapsedRealtime() >= expiresAt) {
            status.text = "绑定码已过期，请重新生成"; pendingCode = null; return
        }
        val code = pendingCode ?: return
        worker.execute {
            val result = runCatching {
                JSONObject(AccountClient(app.http, app.configStore.baseUrl()).call("POST", "/api/v1/device-authorizations/token", JSONObject().put("device_code", code)))
            }
            runOnUiThread {
                if (issued != generation || isDestroyed) return@runOnUiThread
                result.onSuccess {
                    pendingCode = null
                    val consent = it.getJSONObject("device").optBoolean("collection_consent", false)
                    // Saves the issued credentials with the consent the server returned;
                    // resetAccount follows so the app picks up the new account.
                    app.configStore.enroll(it, consent)
                    app.resetAccount()
                    if (consent) CollectorService.start(this, null)
                    status.text = "已绑定"; finish()
                }
                result.onFailure {
                    // Any account error other than authorization_pending or slow_down is terminal:
                    // the code is dropped and polling stops. Network errors keep retrying.
                    if (it is AccountException && it.error !in listOf("authorization_pending", "slow_down")) {
                        pendingCode = null; status.text = it.message; return@onFailure
                    }
                    // Each slow_down adds 5 s for the rest of this code: 5000, then 10000, then
                    // 15000.
                    if (it is AccountException && it.error == "slow_down") interval += 5_000
                    status.text = if (it is AccountException) it.message else "网络中断，正在重试…"
                    if (polling) main.postDelayed({ poll(issued) }, interval)
                }
            }
        }
    }
}
