/*
 * Value record describing a device; every field has a default, so a no-argument instance starts
 * offline and not suspended, with empty capabilities and zero timestamps.
 */
package com.beldarex.app.data

data class Device(
    val device_id: String = "",
    val user_id: String = "",
    val name: String = "",
    val os: String = "",
    val os_version: String = "",
    val agent_version: String = "",
    val online: Boolean = false,
    val last_seen_at: Long = 0,
    val bound_at: Long = 0,
    val capabilities: List<String> = emptyList(),
    val suspended: Boolean = false,
)
