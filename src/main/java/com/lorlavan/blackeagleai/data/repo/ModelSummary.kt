/*
 * Bundles a ModelConfig with a flag telling whether it has an API key.
 */
package com.lorlavan.blackeagleai.data.repo

import com.lorlavan.blackeagleai.data.model.ModelConfig

data class ModelSummary(
    val config: ModelConfig,
    val hasApiKey: Boolean
)
