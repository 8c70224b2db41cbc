/*
 * Value record of completion settings; by default it lists three verification levels and no
 * expected artifacts, with threshold 0.45, timeout 1800 and heartbeat timeout 120.
 */
package com.beldarex.app.data

data class CompletionPolicy(
    val verification_levels: List<String> = listOf("process", "artifact", "semantic"),
    val expected_artifacts: List<ExpectedArtifact> = emptyList(),
    val semantic_threshold: Double = 0.45,
    val timeout_seconds: Int = 1800,
    val heartbeat_timeout_seconds: Int = 120,
    val on_inconclusive: String = "success_partial",
)
