/*
 * Stores one logged tool operation per row, with the tool name, its input and result as JSON text,
 * a status, an optional error and an optional duration in milliseconds.
 */
package com.lorlavan.blackeagleai.data.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "file_operations_log")
data class FileOpLogEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "tool_name") val toolName: String,
    @ColumnInfo(name = "input") val inputJson: String,
    @ColumnInfo(name = "result") val resultJson: String?,
    val status: String,
    val error: String?,
    @ColumnInfo(name = "created_at") val createdAt: String,
    @ColumnInfo(name = "duration_ms") val durationMs: Long?
)
