package com.welrenor.watch.platform

import org.robolectric.RuntimeEnvironment
import com.welrenor.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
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
        assertEquals("secret", ConfigStore(RuntimeEnvironment.getApplication()).load()?.token)
    }
}
