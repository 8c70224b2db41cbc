/*
 * Declares synchronous Room queries over the task and device cache tables. The builder does not
 * allow main-thread queries, so callers must run these off the main thread.
 */
package com.beldarex.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CacheDao {
    // tasks
    @Query("SELECT * FROM tasks ORDER BY updated_at DESC")
    fun tasks(): List<CachedTaskEntity>

    @Query("SELECT * FROM tasks WHERE task_id=:id")
    fun task(id: String): CachedTaskEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertTask(entity: CachedTaskEntity)

    /**
     * REPLACE deletes any row with the same id and inserts the new one, so repeated syncs
     * overwrite rows rather than duplicate them.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertTasks(entities: List<CachedTaskEntity>)

    @Query("DELETE FROM tasks WHERE task_id=:id")
    fun deleteTask(id: String)

    // devices
    @Query("SELECT * FROM devices")
    fun devices(): List<CachedDeviceEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertDevices(entities: List<CachedDeviceEntity>)
}
