package com.beldarex.app.data

/** 任务事件 */
data class TaskEvent(
    val event_seq: Int = 0,
    val task_id: String = "",
    val type: String = "",
    val status: String? = null,
    val phase: String = "",
    val progress: Int = 0,
    val message: String = "",
    val level: String = "info",
    val ts: Long = 0,
)
