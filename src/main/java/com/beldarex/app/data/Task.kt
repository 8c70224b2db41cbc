/*
 * Holds one task as plain data with a default for every field, so an instance can be built from
 * partial input. The status stays a raw string, and statusEnum gives its enum form.
 */
package com.beldarex.app.data

/** 任务数据模型，字段沿用 snake_case 命名 */

data class Task(
    val task_id: String = "",
    val user_id: String = "",
    val device_id: String = "",
    val title: String = "",
    val instruction: String = "",
    val tool: String = "codebuddy",
    val status: String = TaskStatus.PENDING.wire,
    val phase: String = "",
    val progress: Int = 0,
    val workdir: String = "",
    val confirmation: Confirmation? = null,
    val completion_policy: CompletionPolicy? = null,
    val result: TaskResult? = null,
    val artifacts: List<Artifact> = emptyList(),
    val created_at: Long = 0,
    val started_at: Long = 0,
    val finished_at: Long = 0,
    val updated_at: Long = 0,
) {
    /**
     * Computed again from the status string through TaskStatus.of on each read.
     */
    val statusEnum: TaskStatus get() = TaskStatus.of(status)
}
