/*
 * Serializable body holding q and num; neither has a default, so both must be supplied.
 */
package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SerperRequest(
    val q: String,
    val num: Int
)
