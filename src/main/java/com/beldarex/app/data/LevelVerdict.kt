/*
 * One check level's verdict and detail; each field defaults to empty.
 */
package com.beldarex.app.data

data class LevelVerdict(val level: String = "", val verdict: String = "", val detail: String = "")
