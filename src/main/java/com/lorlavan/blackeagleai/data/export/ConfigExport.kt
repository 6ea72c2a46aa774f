/*
 * Serializable snapshot of agent settings plus model configs; version defaults to 1 when not
 * given.
 */
package com.lorlavan.blackeagleai.data.export

import com.lorlavan.blackeagleai.data.model.AgentSettings
import kotlinx.serialization.Serializable

@Serializable
data class ConfigExport(
    val version: Int = 1,
    val exportedAt: String,
    val settings: AgentSettings,
    val configs: List<ModelConfigExport>,
)
