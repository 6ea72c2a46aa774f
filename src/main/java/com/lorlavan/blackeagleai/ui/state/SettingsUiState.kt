/*
 * Settings screen state: stored AgentSettings, known model summaries, and model form fields held
 * as strings, with the context window defaulting to "1024".
 */
package com.lorlavan.blackeagleai.ui.state

import com.lorlavan.blackeagleai.data.model.AgentSettings
import com.lorlavan.blackeagleai.data.repo.ModelSummary

/**
 * Every field has a default, so SettingsUiState() builds a blank form with editingModelId null.
 */
data class SettingsUiState(
    val settings: AgentSettings = AgentSettings(),
    val models: List<ModelSummary> = emptyList(),
    val configPassword: String = "",
    val modelType: String = "chat",
    val modelName: String = "",
    val modelId: String = "",
    val modelEndpoint: String = "",
    val modelApiType: String = "openai",
    val modelApiVersion: String = "",
    val modelContextWindow: String = "1024",
    val modelApiKey: String = "",
    val statusText: String = "",
    val importText: String = "",
    val error: String = "",
    val editingModelId: String? = null
)
