/*
 * Serializable record for one organic entry; each field is nullable and defaults to null, so
 * absent JSON keys decode as null.
 */
package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SerperOrganic(
    val title: String? = null,
    val link: String? = null,
    val snippet: String? = null,
    val description: String? = null
)
