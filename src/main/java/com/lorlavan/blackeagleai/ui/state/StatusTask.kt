package com.lorlavan.blackeagleai.ui.state

/**
 * State is free text, compared as given.
 */
data class StatusTask(
    val id: String,
    val label: String,
    val state: String
)
