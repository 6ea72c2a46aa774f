/*
 * Keeps model settings as rows through ModelDao and their API keys in SecureStore, linked by a
 * reference string "model:<id>" saved on each row. Reads turn rows into ModelConfig values with
 * missing fields filled in, plus a flag saying whether the store holds a non-blank key. Writes put
 * the key in the store first, then upsert the row, keeping an existing row's creation time and
 * default flag. Export and import convert to and from ModelConfigExport, translating type names
 * both ways and skipping entries without a key, endpoint or model.
 */
package com.lorlavan.blackeagleai.data.repo

import com.lorlavan.blackeagleai.data.db.dao.ModelDao
import com.lorlavan.blackeagleai.data.db.entities.ModelEntity
import com.lorlavan.blackeagleai.data.export.ModelConfigExport
import com.lorlavan.blackeagleai.data.model.ModelConfig
import com.lorlavan.blackeagleai.data.security.SecureStore
import com.lorlavan.blackeagleai.util.Time
import java.util.UUID

class ModelRepository(
    private val modelDao: ModelDao,
    private val secureStore: SecureStore
) {
    suspend fun listModels(type: String? = null): List<ModelSummary> {
        val entities = if (type.isNullOrBlank()) modelDao.listModels() else modelDao.listModelsByType(type)
        return entities.map { entity ->
            val config = toConfig(entity)
            // True only when the row has a reference and the store returns a non-blank value for
            // it, so the store is queried once per listed row.
            val hasKey = !entity.apiKeyRef.isNullOrBlank() && !secureStore.get(entity.apiKeyRef).isNullOrBlank()
            ModelSummary(config = config, hasApiKey = hasKey)
        }
    }

    suspend fun upsertModel(config: ModelConfig, apiKey: String?): String {
        // A blank id means a new model with a random UUID, and that id is what the caller gets
        // back.
        val id = config.id.ifBlank { UUID.randomUUID().toString() }
        val now = Time.nowIso()
        val apiKeyRef = "model:$id"
        val existing = modelDao.getModel(id)
        // An existing row keeps its own default flag, so config.isDefault only takes effect for a
        // new row. Example: stored true, incoming false, result true.
        val isDefaultFlag = existing?.isDefault ?: config.isDefault
        // Runs on every upsert with whatever apiKey was passed, including null, before the row is
        // written.
        secureStore.put(apiKeyRef, apiKey)
        // createdAt/updatedAt：只负责“本地数据库行时间戳”，不影响 config 导出结构
        val existingCreatedAt = existing?.createdAt ?: now
        val entity = ModelEntity(
            id = id,
            type = config.type,
            name = config.name,
            endpoint = config.endpoint,
            model = config.model,
            provider = config.apiType,
            apiType = config.apiType,
            apiVersion = config.apiVersion,
            contextWindowTokens = config.contextWindowTokens,
            apiKeyRef = apiKeyRef,
            isDefault = isDefaultFlag,
            createdAt = existingCreatedAt,
            updatedAt = now
        )
        modelDao.upsertModel(entity)
        return id
    }

    suspend fun deleteModel(modelId: String) {
        val entity = modelDao.getModel(modelId)
        // The key is removed through the row's reference before the row itself. If no row exists,
        // nothing is removed from the store, but deleteModel is still called.
        entity?.apiKeyRef?.let { secureStore.delete(it) }
        modelDao.deleteModel(modelId)
    }

    suspend fun getApiKey(modelId: String): String? {
        val entity = modelDao.getModel(modelId) ?: return null
        val apiKeyRef = entity.apiKeyRef ?: return null
        return secureStore.get(apiKeyRef)
    }

    suspend fun resolveDefaultChatModel(): ModelSummary? {
        val chatModels = modelDao.listModelsByType("chat")
        if (chatModels.isEmpty()) return null
        // Prefers the first chat row flagged default; otherwise takes the first chat row in DAO
        // order.
        val default = chatModels.firstOrNull { it.isDefault } ?: chatModels.first()
        val config = toConfig(default)
        val hasKey = !default.apiKeyRef.isNullOrBlank() && !secureStore.get(default.apiKeyRef).isNullOrBlank()
        return ModelSummary(config = config, hasApiKey = hasKey)
    }

    suspend fun getModelSummary(modelId: String): ModelSummary? {
        val entity = modelDao.getModel(modelId) ?: return null
        val config = toConfig(entity)
        val hasKey = !entity.apiKeyRef.isNullOrBlank() && !secureStore.get(entity.apiKeyRef).isNullOrBlank()
        return ModelSummary(config = config, hasApiKey = hasKey)
    }

    suspend fun listExportConfigs(): List<ModelConfigExport> {
        val list = mutableListOf<ModelConfigExport>()
        for (e in modelDao.listModels()) {
            // A missing reference and a missing key both become "", which the blank check below
            // skips.
            val apiKey = e.apiKeyRef?.let { secureStore.get(it) }.orEmpty()
            val endpoint = e.endpoint
            val model = e.model
            // 只导出可直接迁移/可导入的项；缺 key / 缺 endpoint / 缺 model 的项跳过
            if (apiKey.isBlank() || endpoint.isNullOrBlank() || model.isNullOrBlank()) continue
            list.add(
                ModelConfigExport(
                    id = e.id,
                    name = e.name,
                    apiKey = apiKey,
                    baseURL = endpoint,
                    model = model,
                    llmType = mapTypeToSeed(e.type),
                    apiType = e.apiType ?: "openai",
                    apiVersion = e.apiVersion ?: "",
                    contextWindowTokens = e.contextWindowTokens ?: 1024
                )
            )
        }
        return list
    }

    suspend fun upsertFromExport(config: ModelConfigExport): String? {
        val type = mapSeedType(config.llmType)
        val displayName = config.name.ifBlank { config.model }
        // The display name falls back to the model name when blank. Imports pass isDefault false,
        // but upsertModel keeps the flag of a row that already has this id.
        if (config.model.isBlank() || config.baseURL.isBlank() || config.apiKey.isBlank()) return null
        val cfg = ModelConfig(
            id = config.id,
            type = type,
            name = displayName,
            model = config.model,
            endpoint = config.baseURL,
            apiType = config.apiType,
            apiVersion = config.apiVersion,
            contextWindowTokens = config.contextWindowTokens,
            isDefault = false
        )
        // Returns the stored id, or null above when the entry was skipped.
        return upsertModel(cfg, apiKey = config.apiKey)
    }

    private fun toConfig(entity: ModelEntity): ModelConfig {
        return ModelConfig(
            id = entity.id,
            type = entity.type,
            name = entity.name,
            model = entity.model,
            endpoint = entity.endpoint,
            apiType = entity.apiType ?: "openai",
            apiVersion = entity.apiVersion ?: "",
            contextWindowTokens = entity.contextWindowTokens ?: 1024,
            isDefault = entity.isDefault
        )
    }

    /**
     * Matching ignores case. Example: "Talk" gives "chat"; "doc" and "document" both give
     * "document"; any unknown value gives "chat".
     */
    private fun mapSeedType(llmType: String): String {
        return when (llmType.lowercase()) {
            "talk" -> "chat"
            "vision" -> "vision"
            "doc" -> "document"
            "imagegen" -> "image"
            "document" -> "document"
            else -> "chat"
        }
    }

    /**
     * Round trip: "image" exports as "imagegen" and imports back as "image". A stored "doc" comes
     * back as "document", and any unknown type comes back as "chat".
     */
    private fun mapTypeToSeed(type: String): String {
        return when (type.lowercase()) {
            "chat" -> "talk"
            "vision" -> "vision"
            "doc" -> "document"
            "document" -> "document"
            "image" -> "imagegen"
            else -> "talk"
        }
    }
}
