/*
 * Maps wire status strings to states, each with a display label and color resource. of falls back
 * to UNKNOWN for null or unmatched input. Every state is either terminal (SUCCESS, FAILED) or
 * active, and UNKNOWN counts as active.
 */
package com.beldarex.app.data

import com.beldarex.app.R

// 任务状态:wire 为协议字符串,未识别的归为 UNKNOWN。
enum class TaskStatus(val wire: String, val label: String, val color: Int) {
    PENDING("pending", "待执行", R.color.st_pending),
    RUNNING("running", "执行中", R.color.st_running),
    AWAITING_CONFIRM("awaiting_confirm", "等待用户确认", R.color.st_confirm),
    PAUSED("paused", "暂停", R.color.st_paused),
    SUCCESS("success", "成功", R.color.st_success),
    FAILED("failed", "失败", R.color.st_failed),
    UNKNOWN("unknown", "未知", R.color.st_unknown);

    val isTerminal: Boolean get() = this == SUCCESS || this == FAILED
    val isActive: Boolean get() = this in listOf(PENDING, RUNNING, AWAITING_CONFIRM, PAUSED, UNKNOWN)

    companion object {
        fun of(wire: String?): TaskStatus =
            values().firstOrNull { it.wire == wire } ?: UNKNOWN
    }
}
