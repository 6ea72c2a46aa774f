/*
 * Manages conversation threads in the threads table, with list, lookup, upsert, delete and two
 * partial updates. Both updateTitle and touchThread set updated_at, and listThreads orders by that
 * column, so either call changes where a thread appears in the list.
 */
package com.lorlavan.blackeagleai.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lorlavan.blackeagleai.data.db.entities.ThreadEntity

@Dao
interface ThreadDao {
    /**
     * updated_at is text, so the order comes from string comparison; it matches time order only if
     * every timestamp uses the same fixed-width format.
     */
    @Query("SELECT * FROM threads ORDER BY updated_at DESC")
    suspend fun listThreads(): List<ThreadEntity>

    @Query("SELECT * FROM threads WHERE id = :threadId")
    suspend fun getThread(threadId: String): ThreadEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertThread(thread: ThreadEntity)

    /**
     * Deletes only the threads row; this query does not touch any messages rows.
     */
    @Query("DELETE FROM threads WHERE id = :threadId")
    suspend fun deleteThread(threadId: String)

    @Query("UPDATE threads SET title = :title, updated_at = :updatedAt WHERE id = :threadId")
    suspend fun updateTitle(threadId: String, title: String, updatedAt: String)

    /**
     * Sets only updated_at; passing the latest time moves the thread to the top of listThreads.
     */
    @Query("UPDATE threads SET updated_at = :updatedAt WHERE id = :threadId")
    suspend fun touchThread(threadId: String, updatedAt: String)
}
