/*
 * Checks ConfigStore persistence and session handling on Robolectric. A saved token reads back
 * through a new instance. Enrolled session tokens are renewed through updateSession, which treats
 * a token close to expiry as absent and refuses a session for another user or device.
 */
package com.welrenor.watch.platform

import org.robolectric.RuntimeEnvironment
import com.welrenor.stubs.AndroidKeyStoreStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigStoreTest {
    @Test
    fun savedTokenLoadsBack() {
        AndroidKeyStoreStandIn.install()
        val store = ConfigStore(RuntimeEnvironment.getApplication())
        store.save(ConfigStore.DEFAULT_BASE_URL, 7, "secret")
        // A second instance reads the same stored config.
        assertEquals("secret", ConfigStore(RuntimeEnvironment.getApplication()).load()?.token)
    }

    @Test
    fun sessionTokensExpireEarlyAndStayWithTheirAccount() {
        AndroidKeyStoreStandIn.install()
        val store = ConfigStore(RuntimeEnvironment.getApplication())
        // Builds a session response with user and device ids, access and refresh tokens and
        // expires_in seconds; user may be a number or a string.
        fun session(user: Any, device: Long, access: String, expiresIn: Long) = JSONObject()
            .put("user", JSONObject().put("id", user).put("email", "wearer@cloud.example"))
            .put("device", JSONObject().put("id", device))
            .put("access_token", access).put("refresh_token", "refresh-$access").put("expires_in", expiresIn)
        // Enrolment stores user 5, device 7 and the first token pair.
        store.enroll(session(5, 7, "a1", 900).put("device_token", "device"), true)
        assertEquals("a1", store.accessToken())
        // 25 s left counts as expired (30 s early); the refresh token is still the new one. The user
        // id matches in the string form enroll stored.
        store.updateSession(session("5", 7, "a2", 25))
        assertNull(store.accessToken())
        assertEquals("refresh-a2", store.refreshToken())
        // 60 s left is beyond the 30 s margin, so the token is returned.
        store.updateSession(session(5, 7, "a3", 60))
        assertEquals("a3", store.accessToken())
        // A session for another user or device is refused and the stored one stays.
        assertThrows(IllegalStateException::class.java) { store.updateSession(session(6, 7, "a4", 900)) }
        assertThrows(IllegalStateException::class.java) { store.updateSession(session(5, 8, "a5", 900)) }
        assertEquals("a3", store.accessToken())
        assertEquals("refresh-a3", store.refreshToken())
    }
}
