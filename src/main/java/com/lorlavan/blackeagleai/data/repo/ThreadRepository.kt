/*
 * Stores chat threads and their messages through two DAOs, giving every new row a random UUID
 * string id and an ISO timestamp from Time.nowIso. Adding a message also bumps its thread's update
 * time. Deleting a thread removes its messages first, then the thread row.
 */
package com.lorlavan.blackeagleai.data.repo

import com.lorlavan.blackeagleai.data.db.dao.MessageDao
import com.lorlavan.blackeagleai.data.db.dao.ThreadDao
import com.lorlavan.blackeagleai.data.db.entities.MessageEntity
import com.lorlavan.blackeagleai.data.db.entities.ThreadEntity
import com.lorlavan.blackeagleai.util.Time
import java.util.UUID

class ThreadRepository(
    private val threadDao: ThreadDao,
    private val messageDao: MessageDao
) {
    suspend fun listThreads(): List<ThreadEntity> = threadDao.listThreads()

    suspend fun createThread(title: String? = "New Chat"): String {
        val id = UUID.randomUUID().toString()
        val now = Time.nowIso()
        threadDao.upsertThread(
            ThreadEntity(
                id = id,
                title = title.orEmpty(),
                createdAt = now,
                updatedAt = now
            )
        )
        return id
    }

    suspend fun getThread(threadId: String): ThreadEntity? = threadDao.getThread(threadId)

    suspend fun deleteThread(threadId: String) {
        // Messages go first, so no message row is left pointing at a thread id that is already
        // gone.
        messageDao.deleteMessages(threadId)
        threadDao.deleteThread(threadId)
    }

    suspend fun addMessage(
        threadId: String,
        role: String,
        content: String,
        modelId: String?,
        metaJson: String?,
        isDocument: Boolean
    ): String {
        val now = Time.nowIso()
        val messageId = UUID.randomUUID().toString()
        messageDao.insertMessage(
            MessageEntity(
                id = messageId,
                threadId = threadId,
                role = role,
                content = content,
                modelId = modelId,
                createdAt = now,
                linksJson = metaJson,
                isDocument = isDocument
            )
        )
        // Reuses the message's createdAt, so the thread's update time equals its newest message
        // time.
        threadDao.touchThread(threadId, now)
        return messageId
    }

    suspend fun updateMessage(id: String, content: String, linksJson: String?) {
        messageDao.updateMessage(id, content, linksJson)
    }

    suspend fun listMessages(threadId: String, limit: Int = 200): List<MessageEntity> =
        messageDao.listMessages(threadId, limit)

    suspend fun updateTitle(threadId: String, title: String) {
        // Renaming also refreshes the thread's update time.
        val now = Time.nowIso()
        threadDao.updateTitle(threadId, title, now)
    }
}
