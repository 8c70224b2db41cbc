/*
 * Builds a Device from a JSONObject using the org.json opt getters, so missing keys fall back to
 * empty strings, false or 0 instead of throwing. jsonToList turns the optional capabilities array
 * into a list of strings.
 */
package com.beldarex.app.data

import org.json.JSONArray
import org.json.JSONObject

/** 从 JSONObject 轻量解析 Device */
object DeviceParser {
    fun parse(o: JSONObject): Device {
        fun s(k: String) = o.optString(k)
        fun arr(k: String): List<String> = jsonToList(o.optJSONArray(k))
        return Device(
            device_id = s("device_id"), user_id = s("user_id"), name = s("name"),
            os = s("os"), os_version = s("os_version"), agent_version = s("agent_version"),
            online = o.optBoolean("online", false), last_seen_at = o.optLong("last_seen_at"),
            bound_at = o.optLong("bound_at"), capabilities = arr("capabilities"),
            suspended = o.optBoolean("suspended", false),
        )
    }

    fun jsonToList(arr: JSONArray?): List<String> {
        // A key that is missing or not an array gives an empty capabilities list, not null.
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optString(it) }
    }
}
