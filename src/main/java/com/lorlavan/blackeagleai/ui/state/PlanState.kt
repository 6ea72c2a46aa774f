/*
 * Immutable plan snapshot; status is free text, steps default to empty, and approval flag to
 * false.
 */
package com.lorlavan.blackeagleai.ui.state

data class PlanState(
    val id: String,
    val goal: String,
    val status: String,
    val steps: List<PlanStepState> = emptyList(),
    val awaitingApproval: Boolean = false
)
