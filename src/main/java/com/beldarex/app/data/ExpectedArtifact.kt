/*
 * Expected-artifact spec: a path plus size, format, change and required flags.
 */
package com.beldarex.app.data

data class ExpectedArtifact(val path: String = "", val min_size: Long = 100, val format: String = "code", val must_change: Boolean = true, val required: Boolean = true)
