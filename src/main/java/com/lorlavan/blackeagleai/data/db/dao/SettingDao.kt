/*
 * Fetches and saves single settings by key, with each value held as JSON text; saving an existing
 * key replaces its row.
 */
package com.lorlavan.blackeagleai.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lorlavan.blackeagleai.data.db.entities.SettingEntity

@Dao
interface SettingDao {
    /**
     * Back-quotes the key column so SQL reads it as a column name and not as a keyword.
     */
    @Query("SELECT * FROM settings WHERE `key` = :key")
    suspend fun getSetting(key: String): SettingEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSetting(setting: SettingEntity)
}
