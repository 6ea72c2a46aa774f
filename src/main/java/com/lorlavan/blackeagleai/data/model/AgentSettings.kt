package com.lorlavan.blackeagleai.data.model

import kotlinx.serialization.Serializable

/**
 * App-wide settings kept as one JSON row; every field has a default, so older or partial JSON
 * still decodes.
 */
@Serializable
data class AgentSettings(
    val defaultChatModelId: String = "",
    val temperature: Double = 0.7,
    val maxTokens: Int = 2048,
    val notionToken: String = "",
    val notionParentPageId: String = "",
    val serperApiKey: String = "",
    val deviceId: String = "",
    val deviceToken: String = "",
    val deviceType: String = "",
)
