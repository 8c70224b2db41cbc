/*
 * Plain value record for one file's metadata; every field has a default, so Artifact() builds with
 * no arguments.
 */
package com.beldarex.app.data

data class Artifact(
    val artifact_id: String = "",
    val name: String = "",
    val path: String = "",
    val size: Long = 0,
    val mime: String = "",
    val previewable: Boolean = true,
    val download_url: String = "",
    val updated_at: Long = 0,
)
