/*
 * Lazily builds one shared Room database for the task and device cache tables and exposes its
 * single DAO.
 */
package com.beldarex.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        CachedTaskEntity::class,
        CachedDeviceEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun cache(): CacheDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        fun get(context: Context): AppDatabase {
            // The instance is checked again under the lock so that two racing callers cannot both
            // build one, and volatile lets later calls skip the lock.
            return INSTANCE ?: synchronized(this) {
                // With the destructive fallback, any version change that has no migration drops
                // the cached rows.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "huwo.db",
                ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
            }
        }
    }
}
