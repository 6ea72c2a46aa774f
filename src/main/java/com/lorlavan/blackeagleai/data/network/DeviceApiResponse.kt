/*
 * Reply of device calls that only report success; a missing ok reads as false.
 */
package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceApiResponse(
    val ok: Boolean = false,
)
