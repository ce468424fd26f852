/*
 * Persists the server connection settings, device token, account fields and a login session in a
 * private SharedPreferences file. The token and the session are encrypted with an AES-GCM key held
 * in the Android Keystore. Writes go through save, enroll, updateSession and clearAccount; each
 * commits synchronously and throws if the commit fails. Reads decrypt on demand and treat any
 * decryption failure as an absent value. The decrypted token is cached against its ciphertext, and
 * every public method is synchronized on the instance, which guards that cache as well as the
 * preferences.
 */
package com.welrenor.watch.platform

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import com.welrenor.shared.Log
import com.welrenor.shared.ServerConfig

import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONObject

// 服务地址、设备令牌与会话存在 SharedPreferences，令牌与会话经 Keystore AES-GCM 加密。
class ConfigStore(
    context: Context,
    private val log: Log? = null,
) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("config", Context.MODE_PRIVATE)
    /**
     * cachedCt and cachedToken form one pair, with cachedToken the plaintext of cachedCt; they are
     * set together only after a successful commit or decrypt, and cleared together.
     */
    private var cachedCt: String? = null
    private var cachedToken: String? = null
    /**
     * Ciphertext for which a decryption warning has already been logged, so an undecryptable token
     * logs once rather than on every read.
     */
    private var warnedCt: String? = null

    // 完整配置齐备才返回。token 本地无法解密（如 Keystore 钥匙被清后 token ct
    // 残留）等同"没 token"。
    @Synchronized
    fun load(): ServerConfig? {
        // Returns null when the device id or a decryptable token is missing; the base URL is
        // always the constant, so it never blocks a result.
        val id = deviceId() ?: return null
        val token = readToken() ?: return null
        return ServerConfig(baseUrl(), id, token)
    }

    @Synchronized
    fun save(baseUrl: String, deviceId: Long, token: String?) {
        // Any other base URL, compared after trailing slashes are stripped, throws
        // IllegalStateException before anything is written; the constant followed by "/" passes.
        check(baseUrl.trimEnd('/') == DEFAULT_BASE_URL) { "试用版仅连接试用环境" }
        // 加密先于落盘：加密失败时整次 save 失败，绝不把明文 token 写进 prefs。
        val tokenValue = token?.trim()?.takeIf { it.isNotEmpty() }
        // A null or blank token produces no ciphertext, and any existing token_iv and token_ct are
        // then left as they are rather than cleared.
        val enc = tokenValue?.let { encryptWithRetry(it) ?: error("token encryption failed") }
        val updated = prefs.edit()
            .putString(K_BASE_URL, baseUrl.trim())
            .putLong(K_DEVICE_ID, deviceId)
        if (enc != null) {
            updated.putString(K_TOKEN_IV, enc.first).putString(K_TOKEN_CT, enc.second)
        }
        check(updated.commit()) { "config commit failed" }
        // The cache is refreshed only after the commit succeeds, so a failed save leaves the
        // cached pair matching what is still stored.
        if (enc != null) {
            cachedCt = enc.second
            cachedToken = tokenValue
        }
    }

    /**
     * The stored base_url value is not read back; this always returns the constant.
     */
    @Synchronized
    fun baseUrl(): String = DEFAULT_BASE_URL

    /**
     * contains is checked first because getLong needs a default, and 0L would otherwise look the
     * same as a stored id of 0.
     */
    @Synchronized
    fun deviceId(): Long? = if (prefs.contains(K_DEVICE_ID)) prefs.getLong(K_DEVICE_ID, 0L) else null

    @Synchronized
    fun hasToken(): Boolean = readToken() != null

    /**
     * Requires a complete config. When no consent flag is stored, consent defaults to true only if
     * no user_id exists, so installs without an account collect by default while enrolled accounts
     * follow their stored choice.
     */
    @Synchronized
    fun canCollect(): Boolean =
        load() != null && (
            prefs.getBoolean("collection_consent", !prefs.contains("user_id"))
        )

    @Synchronized
    fun setCollectionConsent(enabled: Boolean) {
        check(prefs.edit().putBoolean("collection_consent", enabled).commit())
    }

    @Synchronized
    fun userId(): String? = prefs.getString("user_id", null)

    @Synchronized
    fun email(): String? = prefs.getString("email", null)

    @Synchronized
    fun installationId(): String {
        // Generated once and then persisted, so later calls return the same value; clearAccount
        // does not remove it.
        prefs.getString("installation_id", null)?.let { return it }
        val value = UUID.randomUUID().toString()
        check(prefs.edit().putString("installation_id", value).commit())
        return value
    }

    @Synchronized
    fun partition(): String {
        // Without a user id the result is "legacy" when a token config still loads and "unbound"
        // otherwise. With one, the SHA-256 of "user:device:baseUrl" is hex-encoded and cut to 32
        // hex characters, the first 16 bytes of the digest.
        val user = userId() ?: return if (load() != null) "legacy" else "unbound"
        val raw = "${user}:${deviceId()}:${baseUrl()}"
        return MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)
    }

    @Synchronized
    fun refreshToken(): String? {
        val iv = prefs.getString("session_iv", null) ?: return null
        val ct = prefs.getString("session_ct", null) ?: return null
        // A missing key, a decryption failure or a JSON error all yield null.
        return runCatching { JSONObject(decrypt(iv, ct)).getString("refresh_token") }.getOrNull()
    }

    @Synchronized
    fun accessToken(): String? {
        val iv = prefs.getString("session_iv", null) ?: return null
        val ct = prefs.getString("session_ct", null) ?: return null
        return runCatching {
            val value = JSONObject(decrypt(iv, ct))
            // The access token counts as expired 30 seconds early: with expires_at at now + 20 000
            // ms this returns null, and at now + 60 000 ms it returns the token.
            if (value.optLong("expires_at", 0) > System.currentTimeMillis() + 30_000) {
                value.getString("access_token")
            } else {
                null
            }
        }.getOrNull()
    }

    @Synchronized
    fun updateSession(value: JSONObject) {
        // Ids are compared as strings through toString, so numeric and string ids both work. A
        // missing stored user id never matches, so the check throws and nothing is written.
        val user = value.getJSONObject("user").get("id").toString()
        val accountUnchanged = user == userId() && value.getJSONObject("device").getLong("id") == deviceId()
        check(accountUnchanged) { "账号已切换，请重试" }
        // expires_at is an absolute local-clock time built from expires_in in seconds, defaulting
        // to 900; expires_in 3600 gives now + 3 600 000 ms.
        val payload = JSONObject()
            .put("refresh_token", value.getString("refresh_token"))
            .put("access_token", value.getString("access_token"))
            .put("expires_at", System.currentTimeMillis() + value.optLong("expires_in", 900) * 1000)
            .toString()
        // Encryption runs before the edit, so a failure throws and leaves the old session intact.
        val (iv, ct) = encrypt(payload)
        check(prefs.edit().putString("session_iv", iv).putString("session_ct", ct).commit())
    }

    @Synchronized
    fun enroll(value: JSONObject, consent: Boolean) {
        // All JSON reads and both encryptions run before the edit, so a missing field or a
        // Keystore error throws with prefs untouched; unlike save, there is no key-recreation
        // retry.
        val token = value.getString("device_token")
        val user = value.getJSONObject("user")
        val device = value.getJSONObject("device")
        val (tokenIv, tokenCt) = encrypt(token)
        val payload = JSONObject()
            .put("refresh_token", value.getString("refresh_token"))
            .put("access_token", value.getString("access_token"))
            .put("expires_at", System.currentTimeMillis() + value.optLong("expires_in", 900) * 1000)
            .toString()
        val (sessionIv, sessionCt) = encrypt(payload)
        // One commit writes token, account, consent and session together, so readers never see a
        // half-enrolled state.
        check(prefs.edit()
            .putString(K_BASE_URL, DEFAULT_BASE_URL)
            .putLong(K_DEVICE_ID, device.getLong("id"))
            .putString(K_TOKEN_IV, tokenIv)
            .putString(K_TOKEN_CT, tokenCt)
            .putString("user_id", user.get("id").toString())
            .putString("email", user.getString("email"))
            .putBoolean("collection_consent", consent)
            .putString("session_iv", sessionIv)
            .putString("session_ct", sessionCt)
            .commit())
        // The cache is primed with the plaintext so the next load skips decryption.
        cachedCt = tokenCt
        cachedToken = token
    }

    @Synchronized
    fun clearAccount() {
        // base_url and installation_id are kept. Consent is written as false rather than removed,
        // because a removed flag with no user_id would make the canCollect default true.
        check(prefs.edit()
            .remove(K_DEVICE_ID)
            .remove(K_TOKEN_IV)
            .remove(K_TOKEN_CT)
            .remove("user_id")
            .remove("email")
            .remove("session_iv")
            .remove("session_ct")
            .putBoolean("collection_consent", false)
            .commit())
        cachedCt = null
        cachedToken = null
    }

    // token 解不开 = 当作没 token。
    private fun readToken(): String? {
        val iv = prefs.getString(K_TOKEN_IV, null) ?: return null
        val ct = prefs.getString(K_TOKEN_CT, null) ?: return null
        // A match means the stored ciphertext is the one last encrypted or decrypted, so its
        // plaintext is reused; any new write changes the ciphertext and forces a fresh decrypt.
        if (ct == cachedCt) return cachedToken
        return try {
            decrypt(iv, ct).also {
                cachedCt = ct
                cachedToken = it
            }
        } catch (e: Exception) {
            // 只在密文变化时警告一次；失败结果不进缓存。
            if (warnedCt != ct) {
                warnedCt = ct
                log?.warn("token cannot be decrypted, treated as not set", e)
            }
            null
        }
    }

    private fun secretKey(): SecretKey {
        // The keystore is loaded on every call. The key is generated on first use as 256-bit AES
        // for GCM without padding, and later calls return the stored entry.
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
            .apply { init(spec) }
            .generateKey()
    }

    private fun encrypt(plain: String): Pair<String, String> {
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        // The cipher chooses its own IV because none is supplied. IV and ciphertext, with the GCM
        // tag appended, are returned Base64 without line breaks as (iv, ct).
        val ct = cipher.doFinal(plain.toByteArray())
        return Base64.encodeToString(cipher.iv, Base64.NO_WRAP) to
            Base64.encodeToString(ct, Base64.NO_WRAP)
    }

    // Encrypt once; on failure recreate the Keystore key and retry once.
    private fun encryptWithRetry(plain: String): Pair<String, String>? {
        return try {
            encrypt(plain)
        } catch (e: Exception) {
            log?.warn("token encryption failed, recreating key", e)
            try {
                val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
                // Deleting the alias makes secretKey generate a new key. Any session_ct written
                // under the old key can then no longer be decrypted, so refreshToken and
                // accessToken return null until a new session is stored.
                if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)
                encrypt(plain)
            } catch (e2: Exception) {
                log?.warn("token encryption failed again", e2)
                null
            }
        }
    }

    private fun decrypt(ivB64: String, ctB64: String): String {
        val iv = Base64.decode(ivB64, Base64.NO_WRAP)
        val ct = Base64.decode(ctB64, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORM)
        // The tag length must match the 128 bits produced on encryption. A wrong key or an altered
        // IV or ciphertext makes doFinal throw, which readToken, refreshToken and accessToken turn
        // into null.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        return String(cipher.doFinal(ct))
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://cloud.example/trial"
        private const val K_BASE_URL = "base_url"
        private const val K_DEVICE_ID = "device_id"
        private const val K_TOKEN_IV = "token_iv"
        private const val K_TOKEN_CT = "token_ct"
        private const val KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "welrenor-device-token"
        private const val TRANSFORM = "AES/GCM/NoPadding"
        private const val GCM_TAG_BITS = 128
    }
}
