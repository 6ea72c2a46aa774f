/*
 * Stores one chat message per row, linked to its thread by thread_id. MessageDao reads these rows
 * back in created_at order, and content and links_json are the only columns it later edits.
 */
package com.lorlavan.blackeagleai.data.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "thread_id") val threadId: String,
    val role: String,
    val content: String,
    @ColumnInfo(name = "model_id") val modelId: String?,
    @ColumnInfo(name = "created_at") val createdAt: String,
    @ColumnInfo(name = "links_json") val linksJson: String?,
    @ColumnInfo(name = "is_document") val isDocument: Boolean
)
