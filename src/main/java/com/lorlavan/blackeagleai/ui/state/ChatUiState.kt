/*
 * Immutable snapshot of everything the chat screen shows. Every field has a default, so
 * ChatUiState() is the empty starting screen. As a data class, it can only be changed by making a
 * copy.
 */
package com.lorlavan.blackeagleai.ui.state

import com.lorlavan.blackeagleai.data.model.UiMessage
import com.lorlavan.blackeagleai.data.model.UiThread
import com.lorlavan.blackeagleai.data.repo.ModelSummary

/**
 * Null means absent: the actual token counts stay null until real usage is known, while the
 * estimated and window counts start at zero and sit beside them for comparison.
 */
data class ChatUiState(
    val threads: List<UiThread> = emptyList(),
    val messages: List<UiMessage> = emptyList(),
    val activeThreadId: String? = null,
    val input: String = "",
    val isStreaming: Boolean = false,
    val isPlanning: Boolean = false,
    val error: String? = null,
    val models: List<ModelSummary> = emptyList(),
    val selectedModelId: String? = null,
    val toastMessage: String? = null,
    val plan: PlanState? = null,
    val autoPlanEnabled: Boolean = false,
    val uploadedFile: UploadedFileUi? = null,
    // 当前请求上下文预算观察
    val estimatedTokens: Int = 0,
    val contextWindowTokens: Int = 0,
    // 状态任务卡片
    val statusTasks: List<StatusTask> = emptyList(),
    // 运行中工具 chip
    val runningTools: List<String> = emptyList(),
    // 导出确认弹窗状态
    val pendingExport: PendingExportState? = null,
    // 估算与真实差异对照
    val actualPromptTokens: Int? = null,
    val actualCompletionTokens: Int? = null,
    val actualTotalTokens: Int? = null,
)
