/*
 * Stores the applied collection config as JSON under the outbox state key "collection_config". It
 * pairs the config with a version number that save always writes and load treats as optional.
 */
package com.welrenor.watch.core

import com.welrenor.shared.Outbox
import org.json.JSONObject

class CollectionConfigStore(private val outbox: Outbox) {
    data class Applied(val version: Int?, val config: CollectionConfig)

    fun load(): Applied? {
        val text = outbox.getState("collection_config") ?: return null
        val json = JSONObject(text)
        /**
         * An entry without "version" loads with a null version. A missing "config" object makes
         * getJSONObject throw.
         */
        return Applied(
            version = if (json.has("version")) json.getInt("version") else null,
            config = CollectionConfig.fromDesired(json.getJSONObject("config")),
        )
    }

    fun save(version: Int, config: CollectionConfig) {
        outbox.setState(
            "collection_config",
            JSONObject().put("version", version).put("config", config.toJson()).toString(),
        )
    }
}
