package com.beldarex.app.data

/** 任务日志中的一行 */
data class LogLine(val task_id: String = "", val seq_no: Int = 0, val level: String = "info", val message: String = "", val source: String = "", val ts: Long = 0)
