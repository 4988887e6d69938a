package org.torvitra.a3270.storage

import java.util.UUID

import org.json.JSONObject

/**
 * Leaving id out gives each new instance a fresh random UUID.
 */
data class SavedHost(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val host: String,
    val port: Int = 23,
    val model: Int = 2,
    val luName: String = "",
    val autoConnect: Boolean = false,
    val hostType: String = "TSO",
    val useTls: Boolean = false,
    val tlsVerifyCert: Boolean = true,
    val tn3270e: Boolean = true,
    val graphicsMode: String = "BOTH"
) {
    /**
     * Keys must stay identical to those read in fromJson, or stored hosts fall back to defaults.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("name", name)
            put("host", host)
            put("port", port)
            put("model", model)
            put("luName", luName)
            put("autoConnect", autoConnect)
            put("hostType", hostType)
            put("useTls", useTls)
            put("tlsVerifyCert", tlsVerifyCert)
            put("tn3270e", tn3270e)
            put("graphicsMode", graphicsMode)
        }
    }

    companion object {
        fun fromJson(json: JSONObject): SavedHost {
            // Missing keys take the defaults below. An entry stored without "id" gets a new UUID
            // on every read until the list is saved again.
            return SavedHost(
                id = json.optString("id", UUID.randomUUID().toString()),
                name = json.optString("name", "Mainframe"),
                host = json.optString("host", "127.0.0.1"),
                port = json.optInt("port", 23),
                model = json.optInt("model", 2),
                luName = json.optString("luName", ""),
                autoConnect = json.optBoolean("autoConnect", false),
                hostType = json.optString("hostType", "TSO"),
                useTls = json.optBoolean("useTls", false),
                tlsVerifyCert = json.optBoolean("tlsVerifyCert", true),
                tn3270e = json.optBoolean("tn3270e", true),
                graphicsMode = json.optString("graphicsMode", "BOTH")
            )
        }
    }
}
