/*
 * Checks how a desired collection config is parsed, clamped into range and stored. A
 * config-desired frame goes through ProtocolJson.parseIncoming, its config object through
 * CollectionConfig.fromDesired, and the result through CollectionConfigStore over an in-memory
 * outbox. Numbers outside a range are pulled to the nearest bound, and absent or null fields keep
 * their defaults. A field of the wrong type makes fromDesired throw IllegalArgumentException for
 * the whole block.
 */
package com.welrenor.watch.core

import com.welrenor.shared.Incoming
import com.welrenor.shared.MemoryOutbox
import com.welrenor.shared.ProtocolJson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CollectionConfigTest {
    @Test
    fun desiredConfigFromTheSocketIsClampedStoredAndLoadedBack() {
        // As CollectorService.applyDesiredConfig: parse the frame, validate, store under its version.
        val frame = """{"type":"config-desired","op_id":"c1","version":4,"config":{"accelerometer":{"hz":200},
            "ppg":{"interval_minutes":5,"record_minutes":2.6,"min_battery_pct":10},"upload_minutes":0}}"""
        val desired = ProtocolJson.parseIncoming(frame) as Incoming.ConfigDesired
        val config = CollectionConfig.fromDesired(JSONObject(desired.configJson!!))
        // Each field is held to its bound: hz 200 falls to 100.0, interval 5 rises to 10, record
        // 2.6 becomes 3, battery 10 rises to 20 and upload 0 rises to 1.
        assertEquals(CollectionConfig(100.0, 10, 3, 20, 1), config)
        val store = CollectionConfigStore(MemoryOutbox())
        assertNull(store.load())
        store.save(desired.version, config)
        assertEquals(CollectionConfigStore.Applied(4, config), store.load())
        // Minutes become milliseconds: 10 × 60 000 = 600 000 and 3 × 60 000 = 180 000.
        assertEquals(PpgConfig(600_000, 180_000, 20), config.ppg)
        assertEquals(60_000L, config.uploadMs)
    }

    @Test
    fun clampsAtTheUpperEndsAndKeepsDefaultsForAbsentOrNullFields() {
        // At the upper ends, interval 5000 falls to 1440, record 11 to 10, battery 101 to 100 and
        // upload 9 to 5, while hz 1 rises to the 12.5 floor.
        assertEquals(CollectionConfig(12.5, 1440, 10, 100, 5), CollectionConfig.fromDesired(JSONObject(
            """{"accelerometer":{"hz":1},"ppg":{"interval_minutes":5000,"record_minutes":11,"min_battery_pct":101},"upload_minutes":9}""")))
        assertEquals(CollectionConfig(), CollectionConfig.fromDesired(JSONObject("""{"accelerometer":null,"ppg":{"interval_minutes":null}}""")))
        // 1 000 000 µs / 12.5 Hz = 80 000 µs.
        assertEquals(80_000, CollectionConfig(accelerometerHz = 12.5).accelerometerPeriodUs)
        // A stored entry without a version still loads.
        val outbox = MemoryOutbox()
        outbox.setState("collection_config", JSONObject().put("config", CollectionConfig(50.0).toJson()).toString())
        assertEquals(CollectionConfigStore.Applied(null, CollectionConfig(50.0)), CollectionConfigStore(outbox).load())
    }

    @Test
    fun wrongTypesRejectTheWholeBlock() {
        for ((json, message) in listOf(
            """{"accelerometer":5}""" to "accelerometer must be an object",
            """{"ppg":[]}""" to "ppg must be an object",
            """{"upload_minutes":"5"}""" to "upload_minutes must be a number",
            """{"ppg":{"record_minutes":true}}""" to "ppg.record_minutes must be a number",
            """{"accelerometer":{"hz":"25"}}""" to "accelerometer.hz must be a number",
        )) {
            val error = runCatching { CollectionConfig.fromDesired(JSONObject(json)) }.exceptionOrNull()
            // The input JSON is the assertion message, so a failing case names itself.
            assertEquals(json, IllegalArgumentException::class, error?.let { it::class })
            assertEquals(message, error?.message)
        }
    }
}
