package com.lorlavan.blackeagleai.ui.state

/**
 * Status is free text, compared as given.
 */
data class StatusTask(
    val id: String,
    val title: String,
    val status: String
)
