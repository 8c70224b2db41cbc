/*
 * One cached device row, keyed by device_id, with its body kept in the json string column.
 */
package com.beldarex.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "devices")
data class CachedDeviceEntity(
    @PrimaryKey val device_id: String,
    val updated_at: Long,
    val json: String,
)
