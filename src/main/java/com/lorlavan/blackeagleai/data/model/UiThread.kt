/*
 * Immutable record of one thread: its id, title and last update time, all stored as strings.
 */
package com.lorlavan.blackeagleai.data.model

data class UiThread(
    val id: String,
    val title: String,
    val updatedAt: String
)
