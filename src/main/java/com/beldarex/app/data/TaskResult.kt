/*
 * Holds a task's verification outcome; exit_code and the error fields stay null when not reported,
 * and the other fields default to empty or zero.
 */
package com.beldarex.app.data

data class TaskResult(
    val verdict: String = "",
    val confidence: Double = 0.0,
    val exit_code: Int? = null,
    val summary: String = "",
    val error_code: String? = null,
    val error_message: String? = null,
    val verified_at: Long = 0L,
    val verified_levels: Map<String, String> = emptyMap(),
    val verdict_trace: VerdictTrace? = null,
)
