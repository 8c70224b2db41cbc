/*
 * One cached task row keyed by task_id; updated_at is its own column so tasks() can sort newest
 * first.
 */
package com.beldarex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tasks")
data class CachedTaskEntity(
    @PrimaryKey val task_id: String,
    val status: String,
    val updated_at: Long,
    val json: String,
)
