/*
 * Serializable import summary: a count imported and whether settings were updated.
 */
package com.lorlavan.blackeagleai.data.export

import kotlinx.serialization.Serializable

@Serializable
data class ConfigImportResult(
    val imported: Int,
    val settingsUpdated: Boolean,
)
