/*
 * Serializable pair of a tool function's name and its arguments, kept as one undecoded string;
 * missing JSON keys decode to null.
 */
package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LlmToolFunctionCall(val name: String? = null, val arguments: String? = null)
