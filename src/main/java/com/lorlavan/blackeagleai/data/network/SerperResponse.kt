/*
 * Serializable wrapper of SerperOrganic entries; organic defaults to empty when the key is absent.
 */
package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SerperResponse(
    val organic: List<SerperOrganic> = emptyList()
)
