package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

/** 设备绑定请求。`deviceMeta` 为可选的附加键值信息，默认为空。 */
@Serializable
data class DeviceBindRequest(
    val code: String,
    val deviceType: String,
    val deviceName: String,
    val deviceMeta: Map<String, String> = emptyMap(),
)
