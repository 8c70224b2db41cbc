package com.beldarex.app.data

/**
 * 统一响应信封 {code, message, data, ts}，code 为 0 表示成功
 */
data class Envelope<T>(
    val code: Int,
    val message: String,
    val data: T,
    val ts: Long = 0
) {
    /**
     * Only code 0 counts as success; every other code is a failure.
     */
    val ok: Boolean get() = code == 0
}
