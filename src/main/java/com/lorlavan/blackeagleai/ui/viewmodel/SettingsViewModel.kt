/*
 * Holds the settings screen state in one StateFlow and runs each user action as a coroutine in
 * viewModelScope against the settings and model repositories. refresh loads stored settings and
 * models. Form fields change through updateField and are committed by addModel, which handles both
 * new models and edits started by selectModelForEdit. exportConfig encrypts settings plus model
 * configs with a password and passes the encoded text to a callback. importConfig accepts that
 * encrypted form or a plain export, merges nested credential sections into the settings, then
 * saves; model changes then signal ModelEvents.notifyUpdated.
 */
package com.lorlavan.blackeagleai.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorlavan.blackeagleai.data.db.DatabaseProvider
import com.lorlavan.blackeagleai.data.export.ConfigExport
import com.lorlavan.blackeagleai.data.export.EncryptedConfigWrapper
import com.lorlavan.blackeagleai.data.model.AgentSettings
import com.lorlavan.blackeagleai.data.model.ModelConfig
import com.lorlavan.blackeagleai.data.repo.ModelRepository
import com.lorlavan.blackeagleai.data.repo.SettingsRepository
import com.lorlavan.blackeagleai.data.security.ConfigCrypto
import com.lorlavan.blackeagleai.data.security.SecureStore
import com.lorlavan.blackeagleai.ui.state.SettingsUiState
import com.lorlavan.blackeagleai.ui.util.ModelEvents
import com.lorlavan.blackeagleai.util.Time
import java.io.IOException
import java.security.GeneralSecurityException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

/**
 * The property initializers below run during construction, so anything they throw leaves through
 * this constructor; the annotation declares the two checked types for Java callers.
 */
class SettingsViewModel @Throws(IOException::class, GeneralSecurityException::class) constructor(
    app: Application
) : AndroidViewModel(app) {
    private val database = DatabaseProvider.get(app)
    private val settingsRepo = SettingsRepository(database.settingDao())
    private val modelRepo = ModelRepository(database.modelDao(), SecureStore(app))
    /**
     * ignoreUnknownKeys lets files with fields the export types don't declare still decode, and
     * encodeDefaults writes every field on export; ConfigCrypto gets this same instance.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val configCrypto = ConfigCrypto(json)

    /**
     * Every change goes through update, an atomic read-modify-write, so concurrent coroutines
     * don't overwrite each other's fields.
     */
    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state

    init {
        refresh()
    }

    /**
     * Loads settings, then models, and writes both in one update so form inputs and status text
     * already in state are kept.
     */
    fun refresh() {
        viewModelScope.launch {
            val settings = settingsRepo.getSettings()
            val models = modelRepo.listModels()
            _state.update { it.copy(settings = settings, models = models) }
        }
    }

    /**
     * update may call the updater more than once if another write races it, so the updater should
     * only compute a new state from its argument.
     */
    fun updateField(updater: (SettingsUiState) -> SettingsUiState) {
        _state.update { updater(it) }
    }

    /**
     * Saves whatever settings are in state when the coroutine runs, including edits made through
     * updateSettings that were never stored.
     */
    fun saveSettings() {
        viewModelScope.launch {
            settingsRepo.updateSettings(_state.value.settings)
            _state.update { it.copy(statusText = "Settings saved.") }
        }
    }

    fun addModel() {
        viewModelScope.launch {
            // One snapshot feeds every field, so form changes made during the suspending key
            // lookup don't mix into this save.
            val snapshot = _state.value
            // Empty or non-numeric input falls back to 1024: "abc" gives 1024, "4096" gives 4096,
            // and "-5" parses to -5.
            val maxContext = snapshot.modelContextWindow.toIntOrNull() ?: 1024
            val existingModelId = snapshot.editingModelId
            // The stored key is only looked up when an existing model is being edited; a new model
            // gets null here.
            val existingKey = existingModelId?.let { modelRepo.getApiKey(it) }
            val keyInput = snapshot.modelApiKey.trim()
            // A blank or masked key keeps the stored key of the edited model.
            val apiKey = when {
                keyInput.isBlank() -> existingKey ?: ""
                keyInput == MASKED_API_KEY -> existingKey ?: ""
                else -> keyInput
            }
            // New models carry an empty id, edits carry editingModelId; a blank display name falls
            // back to the model id, so name "" with id "gpt-x" saves as "gpt-x".
            val model = ModelConfig(
                id = existingModelId ?: "",
                type = normalizeModelType(snapshot.modelType),
                name = snapshot.modelName.ifBlank { snapshot.modelId },
                model = snapshot.modelId,
                endpoint = snapshot.modelEndpoint,
                apiType = snapshot.modelApiType,
                apiVersion = snapshot.modelApiVersion,
                contextWindowTokens = maxContext,
                false
            )
            // Checked after key resolution: editing with the mask passes when a key is stored,
            // while a new model with a blank or masked key resolves to "" and is rejected.
            if (model.model.isBlank() || model.endpoint.isBlank() || apiKey.isBlank()) {
                _state.update { it.copy(statusText = "Please fill model id, endpoint, and api key.") }
                return@launch
            }
            modelRepo.upsertModel(model, apiKey)
            val models = modelRepo.listModels()
            // Chosen from the snapshot because the update below clears editingModelId.
            val status = if (snapshot.editingModelId == null) "Model saved." else "Model updated."
            // Resets the form to its defaults but leaves modelType as it was, so the next model
            // starts with the last type used.
            _state.update {
                it.copy(
                    models = models,
                    editingModelId = null,
                    modelName = "",
                    modelId = "",
                    modelEndpoint = "",
                    modelApiType = "openai",
                    modelApiVersion = "",
                    modelContextWindow = "1024",
                    modelApiKey = "",
                    statusText = status
                )
            }
            ModelEvents.notifyUpdated()
        }
    }

    fun selectModelForEdit(modelId: String) {
        viewModelScope.launch {
            // An unknown id returns quietly and leaves the form unchanged.
            val summary = modelRepo.getModelSummary(modelId) ?: return@launch
            val apiKey = modelRepo.getApiKey(modelId).orEmpty()
            val model = summary.config
            // The real key never enters state; a stored key shows as the mask, which addModel maps
            // back to that key, and a missing key shows as an empty field.
            _state.update {
                it.copy(
                    editingModelId = modelId,
                    modelType = model.type,
                    modelName = model.name,
                    modelId = model.model,
                    modelEndpoint = model.endpoint,
                    modelApiType = model.apiType,
                    modelApiVersion = model.apiVersion,
                    modelContextWindow = model.contextWindowTokens.toString(),
                    modelApiKey = if (apiKey.isBlank()) "" else MASKED_API_KEY,
                    statusText = "Editing model."
                )
            }
        }
    }

    fun deleteModel(modelId: String) {
        viewModelScope.launch {
            modelRepo.deleteModel(modelId)
            val models = modelRepo.listModels()
            _state.update { it.copy(models = models) }
            ModelEvents.notifyUpdated()
        }
    }

    /**
     * Only changes state in memory; saveSettings writes it to the repository.
     */
    fun updateSettings(settings: AgentSettings) {
        _state.update { it.copy(settings = settings) }
    }

    fun exportConfig(password: String, onResult: (String) -> Unit) {
        viewModelScope.launch {
            if (password.isBlank()) {
                _state.update { it.copy(statusText = "Export failed: password required.") }
                return@launch
            }
            // Takes settings from state, not the repository, so unsaved edits are exported too.
            val settings = _state.value.settings
            val models = modelRepo.listExportConfigs()
            val export = ConfigExport(
                exportedAt = Time.nowIso(),
                settings = settings,
                configs = models
            )
            val encrypted = configCrypto.encrypt(export, password)
            // The encrypted wrapper is turned into JSON text, and that text is what the callback
            // receives.
            val encoded = json.encodeToString(EncryptedConfigWrapper.serializer(), encrypted)
            onResult(encoded)
            // Also clears importText, matching what every import outcome does.
            _state.update { it.copy(importText = "", statusText = "Export done.") }
        }
    }

    fun importConfig(raw: String, password: String) {
        viewModelScope.launch {
            // Input must parse as a JSON object; arrays, primitives or broken text end as an
            // invalid file.
            val element = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrElse {
                _state.update { it.copy(importText = "", statusText = "Import failed: invalid file.") }
                return@launch
            }
            // Only a primitive "encrypted" field reading as true selects decryption; missing,
            // false or non-primitive values take the plain path.
            val encrypted = (element["encrypted"] as? JsonPrimitive)?.booleanOrNull == true
            val export = if (encrypted) {
                if (password.isBlank()) {
                    _state.update { it.copy(importText = "", statusText = "Import failed: password required.") }
                    return@launch
                }
                val wrapper = runCatching {
                    json.decodeFromString(EncryptedConfigWrapper.serializer(), raw)
                }.getOrElse {
                    _state.update { it.copy(importText = "", statusText = "Import failed: decrypt error.") }
                    return@launch
                }
                // A failed decrypt reports the same message as a wrapper that fails to parse; on
                // success the decrypted export becomes this branch's value.
                runCatching { configCrypto.decrypt(wrapper, password) }.getOrElse {
                    _state.update { it.copy(importText = "", statusText = "Import failed: decrypt error.") }
                    return@launch
                }
            } else {
                runCatching {
                    json.decodeFromString(ConfigExport.serializer(), raw)
                }.getOrElse {
                    _state.update { it.copy(importText = "", statusText = "Import failed: invalid file.") }
                    return@launch
                }
            }
            // mergeLegacySettings needs a top-level "settings" object, which the encrypted wrapper
            // text lacks, so the decrypted export is re-encoded; that text only holds fields the
            // export types declare.
            val normalizedRaw = if (encrypted) {
                json.encodeToString(ConfigExport.serializer(), export)
            } else {
                raw
            }
            val mergedSettings = mergeLegacySettings(normalizedRaw, export.settings)
            // Only exports for which upsertFromExport returns non-null are counted; the others are
            // skipped without stopping the loop.
            var importedCount = 0
            export.configs.forEach { imported ->
                if (modelRepo.upsertFromExport(imported) != null) {
                    importedCount += 1
                }
            }
            // Settings are written after all models, and the merged result also replaces the
            // in-memory settings below.
            settingsRepo.updateSettings(mergedSettings)
            val models = modelRepo.listModels()
            _state.update {
                it.copy(
                    importText = "",
                    statusText = "Import done: $importedCount models.",
                    settings = mergedSettings,
                    models = models
                )
            }
            ModelEvents.notifyUpdated()
        }
    }

    /**
     * Each of six fields takes the nested value when it is a non-blank primitive, else keeps
     * current: settings.notionConfig.token "abc" replaces notionToken, while "" or a missing key
     * keeps it. Unparseable text or a non-object "settings" returns current unchanged.
     */
    private fun mergeLegacySettings(raw: String, current: AgentSettings): AgentSettings {
        val root = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrElse {
            return current
        }
        val settings = root["settings"] as? JsonObject ?: return current
        val notion = settings["notionConfig"] as? JsonObject
        val serper = settings["serperConfig"] as? JsonObject
        val device = settings["deviceConfig"] as? JsonObject

        fun valueOf(section: JsonObject?, key: String): String? {
            val primitive = section?.get(key) as? JsonPrimitive ?: return null
            return primitive.content.ifBlank { null }
        }

        val notionToken = valueOf(notion, "token") ?: current.notionToken
        val notionParent = valueOf(notion, "parentPageId") ?: current.notionParentPageId
        val serperKey = valueOf(serper, "apiKey") ?: current.serperApiKey
        val deviceId = valueOf(device, "deviceId") ?: current.deviceId
        val deviceToken = valueOf(device, "deviceToken") ?: current.deviceToken
        val deviceType = valueOf(device, "deviceType") ?: current.deviceType

        return current.copy(
            notionToken = notionToken,
            notionParentPageId = notionParent,
            serperApiKey = serperKey,
            deviceId = deviceId,
            deviceToken = deviceToken,
            deviceType = deviceType
        )
    }

    /**
     * Trims and lowercases, then folds aliases: " Doc " becomes "document", "Talk" becomes "chat",
     * and an unknown "Audio" passes through as "audio".
     */
    private fun normalizeModelType(value: String): String {
        val raw = value.trim().lowercase()
        return when (raw) {
            "image", "imagegen" -> "image"
            "vision" -> "vision"
            "document", "doc", "docs" -> "document"
            "chat", "talk" -> "chat"
            else -> raw
        }
    }


    companion object {
        /**
         * Sentinel for a stored key; typing exactly this text is read as keeping the stored key,
         * never as a new key.
         */
        private const val MASKED_API_KEY = "********"
    }
}
