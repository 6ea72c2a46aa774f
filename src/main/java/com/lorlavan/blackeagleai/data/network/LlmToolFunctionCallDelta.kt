/*
 * Same two nullable fields as LlmToolFunctionCall; either key may be absent from decoded JSON and
 * then stays null.
 */
package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LlmToolFunctionCallDelta(val name: String? = null, val arguments: String? = null)
