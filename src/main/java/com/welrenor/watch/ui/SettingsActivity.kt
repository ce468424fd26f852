/*
 * Builds a settings screen in code from Ui helpers and fills its fields from the app's
 * configStore. The URL, device ID and token fields, the error line and the save button are added
 * only when the store has no user ID and load() returns non-null. Saving trims and checks the
 * inputs, writes them to the store, signals CollectorService and closes the screen. Other buttons
 * open AccountActivity, open the system usage-access settings through a dialog, and switch
 * faceCrown on or off. Rotary input scrolls the page.
 */
package com.welrenor.watch.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import com.welrenor.watch.CollectorService
import com.welrenor.watch.R
import com.welrenor.watch.WatchApp
import java.util.Locale

class SettingsActivity : Activity() {
    private lateinit var scroll: ScrollView
    /**
     * Like the other lateinit views, this is assigned in onCreate, so save and showError must only
     * run after onCreate.
     */
    private lateinit var urlField: EditText
    private lateinit var idField: EditText
    private lateinit var tokenField: EditText
    private lateinit var errorView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = WatchApp.of(this).configStore
        val page = Ui.page(this)
        scroll = page.scroll

        urlField = field(
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
            EditorInfo.IME_ACTION_NEXT,
        ).apply {
            setText(store.baseUrl())
        }
        idField = field(InputType.TYPE_CLASS_NUMBER, EditorInfo.IME_ACTION_NEXT).apply {
            // Locale.ROOT keeps the digits ASCII, so the text fits the numeric input type and
            // parses back with toLongOrNull in save (42 becomes "42").
            store.deviceId()?.let { setText(String.format(Locale.ROOT, "%d", it)) }
        }
        tokenField = field(
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            EditorInfo.IME_ACTION_DONE,
        ).apply {
            // The stored token is never shown, and the hint says whether leaving the field blank
            // keeps it.
            hint = getString(
                if (store.hasToken()) R.string.settings_token_keep
                else R.string.settings_token_required
            )
        }
        // Hidden until showError makes it visible.
        errorView = Ui.text(this, "", Ui.SMALL_SP, R.color.bad).apply { visibility = View.GONE }

        page.column.addView(
            Ui.text(this, getString(R.string.settings_title), Ui.TITLE_SP, bold = true),
            Ui.row(this),
        )
        page.column.addView(
            Ui.button(this, "账号与手机绑定") {
                startActivity(Intent(this, AccountActivity::class.java))
            },
            Ui.row(this, topDp = 12),
        )
        // When this is false, the fields are still created but never added to the page, so save
        // cannot be reached.
        if (store.userId() == null && store.load() != null) {
            addField(page, R.string.settings_url, urlField)
            addField(page, R.string.settings_device_id, idField)
            addField(page, R.string.settings_token, tokenField)
            page.column.addView(errorView, Ui.row(this, topDp = 8))
            page.column.addView(
                Ui.button(this, getString(R.string.settings_save), primary = true) { save() },
                Ui.row(this, topDp = 12),
            )
        }
        page.column.addView(
            Ui.button(this, "表盘刷新权限") {
                AlertDialog.Builder(this)
                    .setTitle("表盘刷新")
                    .setMessage(
                        "允许查看当前显示的页面，让时间线在回到表盘后刷新，避免打断其他应用和组件编辑。页面信息仅用于本机判断。"
                    )
                    .setPositiveButton("前往设置") { _, _ ->
                        try {
                            // Throwable is caught because this settings screen may be missing on
                            // the device; the failure is only logged.
                            startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                        } catch (error: Throwable) {
                            WatchApp.of(this).log.warn("usage access settings unavailable", error)
                        }
                    }
                    .setNegativeButton("取消", null)
                    .show()
            },
            Ui.row(this, topDp = 12),
        )
        val crown = WatchApp.of(this).faceCrown
        // The button relabels itself after toggling, so it is referenced from its own callback.
        lateinit var crownButton: Button
        // The flag is flipped first, so crownLabel reads the new state for the label.
        crownButton = Ui.button(this, crownLabel(crown)) {
            crown.enabled = !crown.enabled
            crownButton.text = crownLabel(crown)
        }
        page.column.addView(crownButton, Ui.row(this, topDp = 12))
        setContentView(page.scroll)
    }

    private fun crownLabel(crown: SystemFaceCrown): String =
        "表冠回看：" + if (crown.enabled) "开启" else "关闭"

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        // The scroll view gets rotary events first; only events it does not consume go to the
        // default handler.
        return Ui.rotaryScroll(scroll, event) || super.onGenericMotionEvent(event)
    }

    private fun field(inputType: Int, imeAction: Int) = EditText(this).apply {
        setSingleLine()
        this.inputType = inputType
        imeOptions = imeAction
        textSize = Ui.BODY_SP
        setTextColor(getColor(R.color.text))
        setHintTextColor(getColor(R.color.text_muted))
    }

    private fun addField(page: Page, label: Int, field: EditText) {
        page.column.addView(
            Ui.text(this, getString(label), Ui.SMALL_SP, R.color.text_muted),
            Ui.row(this, topDp = 10),
        )
        page.column.addView(field, Ui.row(this))
    }

    private fun save() {
        val store = WatchApp.of(this).configStore
        val url = urlField.text.toString().trim()
        val deviceId = idField.text.toString().trim().toLongOrNull()
        val token = tokenField.text.toString().trim()
        when {
            !isHttpsUrl(url) -> return showError(R.string.settings_error_url)
            deviceId == null || deviceId <= 0 -> return showError(R.string.settings_error_id)
            token.isEmpty() && !store.hasToken() -> return showError(R.string.settings_error_token)
        }
        // A failed write shows an error and leaves the screen open, so the input is not lost.
        try {
            store.save(url, deviceId, token.ifEmpty { null })
        } catch (error: Exception) {
            WatchApp.of(this).log.warn("save settings failed", error)
            return showError(R.string.settings_error_save)
        }
        // The settings are already stored at this point, so a failed notification is only logged
        // and the screen still closes.
        try {
            CollectorService.start(this, CollectorService.ACTION_CONFIG_CHANGED)
        } catch (error: Exception) {
            WatchApp.of(this).log.warn("notify config changed failed", error)
        }
        finish()
    }

    private fun showError(message: Int) {
        errorView.text = getString(message)
        errorView.visibility = View.VISIBLE
        // Posting defers the scroll until layout has run, so the error line that was just shown is
        // in view.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun isHttpsUrl(url: String) =
        url.startsWith("https://", ignoreCase = true) &&
            url.substring("https://".length).isNotBlank()
}
