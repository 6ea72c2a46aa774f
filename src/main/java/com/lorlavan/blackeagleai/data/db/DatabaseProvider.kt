/*
 * Lazily builds one shared AppDatabase, stored as blackeagle.db, from the application context.
 */
package com.lorlavan.blackeagleai.data.db

import android.content.Context
import androidx.room.Room

object DatabaseProvider {
    @Volatile private var instance: AppDatabase? = null

    fun get(context: Context): AppDatabase =
        instance ?: synchronized(this) {
            // The second check under the lock stops racing first callers from building two
            // databases.
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "blackeagle.db"
            ).build().also { instance = it }
        }
}
