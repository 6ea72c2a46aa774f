/*
 * Lists, looks up, saves and deletes model rows in the models table, and both list queries return
 * the newest created_at first.
 */
package com.lorlavan.blackeagleai.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lorlavan.blackeagleai.data.db.entities.ModelEntity

@Dao
interface ModelDao {
    @Query("SELECT * FROM models ORDER BY created_at DESC")
    suspend fun listModels(): List<ModelEntity>

    /**
     * Compares type exactly, so a value that differs in spelling or letter case returns an empty
     * list.
     */
    @Query("SELECT * FROM models WHERE type = :type ORDER BY created_at DESC")
    suspend fun listModelsByType(type: String): List<ModelEntity>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM models WHERE id = :modelId")
    suspend fun getModel(modelId: String): ModelEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertModel(model: ModelEntity)

    /**
     * Deleting an id that is not present changes nothing and is not an error.
     */
    @Query("DELETE FROM models WHERE id = :modelId")
    suspend fun deleteModel(modelId: String)
}
