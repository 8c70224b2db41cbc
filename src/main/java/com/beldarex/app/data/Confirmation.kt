/*
 * Plain value record for a prompt with its options; every field has a default.
 */
package com.beldarex.app.data

data class Confirmation(
    val confirm_id: String = "",
    val prompt: String = "",
    val options: List<String> = emptyList(),
    val timeout_at: Long = 0,
    val source: String = "",
)
