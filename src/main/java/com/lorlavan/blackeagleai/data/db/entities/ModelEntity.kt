/*
 * Describes one configured model by type, provider, name, model, endpoint and optional API type,
 * version, context window size and API key reference. ModelDao filters these rows by type and
 * lists them newest first by created_at.
 */
package com.lorlavan.blackeagleai.data.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "models")
data class ModelEntity(
    @PrimaryKey val id: String,
    val type: String,
    val provider: String,
    val name: String,
    val model: String,
    val endpoint: String,
    @ColumnInfo(name = "api_type") val apiType: String?,
    @ColumnInfo(name = "api_version") val apiVersion: String?,
    @ColumnInfo(name = "context_window_tokens") val contextWindowTokens: Int?,
    @ColumnInfo(name = "api_key_ref") val apiKeyRef: String?,
    @ColumnInfo(name = "is_default") val isDefault: Boolean,
    @ColumnInfo(name = "created_at") val createdAt: String,
    @ColumnInfo(name = "updated_at") val updatedAt: String
)
