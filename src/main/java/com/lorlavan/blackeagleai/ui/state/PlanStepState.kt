/*
 * Immutable value for one plan step; output defaults to an empty string.
 */
package com.lorlavan.blackeagleai.ui.state

data class PlanStepState(
    val id: String,
    val title: String,
    val instruction: String,
    val status: String,
    val output: String = ""
)
