/*
 * Reads, writes, edits and clears the messages of one conversation thread in the messages table,
 * looking rows up by thread_id or by message id.
 */
package com.lorlavan.blackeagleai.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lorlavan.blackeagleai.data.db.entities.MessageEntity

@Dao
interface MessageDao {
    /**
     * Returns the oldest messages first, so a limit smaller than the thread's message count keeps
     * the earliest rows and drops the newest.
     */
    @Query("SELECT * FROM messages WHERE thread_id = :threadId ORDER BY created_at ASC LIMIT :limit")
    suspend fun listMessages(threadId: String, limit: Int): List<MessageEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: MessageEntity)

    /**
     * Changes only content and links_json and leaves the other columns as they are; an unknown id
     * updates no row.
     */
    @Query("UPDATE messages SET content = :content, links_json = :linksJson WHERE id = :id")
    suspend fun updateMessage(id: String, content: String, linksJson: String?)

    @Query("DELETE FROM messages WHERE thread_id = :threadId")
    suspend fun deleteMessages(threadId: String)
}
