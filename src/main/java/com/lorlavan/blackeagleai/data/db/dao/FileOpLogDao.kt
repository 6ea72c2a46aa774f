/*
 * Writes tool-operation log rows into the file_operations_log table; inserting a row whose id
 * already exists replaces that row.
 */
package com.lorlavan.blackeagleai.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import com.lorlavan.blackeagleai.data.db.entities.FileOpLogEntity

@Dao
interface FileOpLogDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLog(log: FileOpLogEntity)
}
