/*
 * Result of a decision, holding per-level verdicts, policy, final status and reason.
 */
package com.beldarex.app.data

data class VerdictTrace(
    val levels: List<LevelVerdict> = emptyList(),
    val policy: Map<String, Any> = emptyMap(),
    val decided_status: String = "",
    val reason: String = "",
)
