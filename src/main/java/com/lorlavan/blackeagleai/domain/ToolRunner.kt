/*
 * Builds a fixed set of tool handlers and routes the model's tool calls to them by name. One
 * export extractor is shared by the four export tools, and the uploaded-file provider is shared by
 * the three file tools, so those tools all read the same per-thread file. toolDefinitions()
 * returns the handlers' definitions in list order, and execute() sends each call to the matching
 * handler.
 */
package com.lorlavan.blackeagleai.domain

import android.content.Context

import com.lorlavan.blackeagleai.data.network.DeviceApiClient
import com.lorlavan.blackeagleai.data.network.LlmToolDefinition
import com.lorlavan.blackeagleai.data.network.NotionApiClient
import com.lorlavan.blackeagleai.data.network.OpenAiCompatibleClient
import com.lorlavan.blackeagleai.data.network.SerperApiClient
import com.lorlavan.blackeagleai.data.repo.ModelRepository
import com.lorlavan.blackeagleai.data.repo.SettingsRepository

import kotlinx.serialization.json.Json

/**
 * 工具运行器，执行 LLM 请求的工具调用。
 */
class ToolRunner(
    private val appContext: Context,
    private val settingsRepo: SettingsRepository,
    private val notionClient: NotionApiClient,
    private val serperClient: SerperApiClient,
    private val uploadedFileProvider: (String) -> UploadedFileData?,
    private val modelRepo: ModelRepository,
    private val openAiClient: OpenAiCompatibleClient,
    private val deviceApiClient: DeviceApiClient,
    private val json: Json = Json { ignoreUnknownKeys = true }
) {
    private val exportExtractor = ExportContentExtractor(
        settingsRepo = settingsRepo,
        modelRepo = modelRepo,
        openAiClient = openAiClient
    )
    // List order sets the order of the advertised definitions and decides which handler wins if
    // two share a name.
    private val handlers: List<ToolHandler> = listOf(
        WebSearchTool(settingsRepo, serperClient, json),
        ReadUploadedFileTool(uploadedFileProvider, json),
        AnalyzeDocumentTool(settingsRepo, modelRepo, openAiClient, uploadedFileProvider, json),
        ExtractVisionContentTool(settingsRepo, modelRepo, openAiClient, uploadedFileProvider, json),
        ExportMdTool(json, exportExtractor),
        ExportPdfTool(json, exportExtractor),
        ExportDocxTool(json, exportExtractor),
        ExportToNotionTool(settingsRepo, notionClient, json, exportExtractor),
        DispatchDeviceTaskTool(appContext, settingsRepo, deviceApiClient, json)
    )

    fun toolDefinitions(): List<LlmToolDefinition> {
        return handlers.map { it.definition() }
    }

    suspend fun execute(threadId: String, call: ChatToolCall): ToolExecutionResult {
        // The first handler whose name matches wins. An unknown name becomes an error result, so
        // callers never get an exception for an unsupported tool.
        val handler = handlers.firstOrNull { it.name == call.name }
        return handler?.execute(threadId, call)
            ?: ToolExecutionResult(status = "error", output = "Tool not supported: ${call.name}")
    }
}
