/*
 * One server frame: type, optional sequence, timestamp, ack flag, payload.
 */
package com.beldarex.app.data

data class WsMessage(
    val type: String = "",
    val seq: Int? = null,
    val ts: Long = 0,
    val ack_required: Boolean = false,
    val payload: Map<String, Any> = emptyMap(),
)
