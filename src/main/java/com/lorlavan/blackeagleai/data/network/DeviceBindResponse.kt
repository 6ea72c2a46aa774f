package com.lorlavan.blackeagleai.data.network

import kotlinx.serialization.Serializable

/**
 * 设备绑定响应。除 ok 外的字段缺省时为空字符串。
 */
@Serializable
data class DeviceBindResponse(
    val ok: Boolean,
    val deviceId: String = "",
    val deviceToken: String = "",
    val userId: String = "",
)
