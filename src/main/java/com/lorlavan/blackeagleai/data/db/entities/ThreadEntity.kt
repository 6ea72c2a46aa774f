package com.lorlavan.blackeagleai.data.db.entities

/**
 * Timestamps are kept as plain strings; nothing here parses or checks their format.
 */
data class ThreadEntity(
    val id: String,
    val title: String,
    val createdAt: String,
    val updatedAt: String,
)
