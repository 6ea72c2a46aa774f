package com.lorlavan.blackeagleai.ui.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorlavan.blackeagleai.data.repo.SettingsRepository
import com.lorlavan.blackeagleai.domain.UploadedFileData
import com.lorlavan.blackeagleai.ui.state.ChatUiState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(
    application: Application,
    private val settingsRepo: SettingsRepository,
) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(ChatUiState())
    /**
     * Keyed by thread key, so each thread keeps at most one uploaded file.
     */
    private val uploadedFiles = mutableMapOf<String, UploadedFileData>()

    private var streamJob: Job? = null
    private var planJob: Job? = null

    fun stopStreaming() {
        streamJob?.cancel()
        planJob?.cancel()
        streamJob = null
        planJob = null
        _state.update { state ->
            state.copy(
                messages = state.messages.dropLastWhile {
                    // Removes only trailing assistant placeholders with blank content, so [user,
                    // assistant "", assistant " "] becomes [user], while earlier empty replies
                    // stay.
                    it.role == "assistant" && it.content.isBlank()
                },
                isLoading = false,
                isStreaming = false,
                streamingStatus = null,
                plan = null,
                autoPlanEnabled = false,
                pendingSteps = emptyList(),
                pendingTools = emptyList(),
                activeToolName = null,
            )
        }
    }

    fun setUploadedFile(uri: Uri) {
        viewModelScope.launch {
            val data = readUploadedFile(uri)
            if (data == null) {
                _state.update { it.copy(errorMessage = "Failed to read file.") }
                return@launch
            }
            val key = currentThreadKey()
            // A newer upload in the same thread replaces the earlier one.
            uploadedFiles[key] = data
            _state.update { it.copy(uploadedFile = toUi(data)) }
        }
    }

    fun clearUploadedFile() {
        val key = currentThreadKey()
        uploadedFiles.remove(key)
        _state.update { it.copy(uploadedFile = null) }
    }

    fun cancelPlan() {
        planJob?.cancel()
        planJob = null
        _state.update { st ->
            st.copy(
                messages = dropPendingAssistant(st.messages),
                isLoading = false,
                isStreaming = false,
                plan = null,
                autoPlanEnabled = false,
                pendingSteps = emptyList(),
                pendingTools = emptyList(),
            )
        }
    }

    fun confirmPlan() {
        val plan = _state.value.plan ?: return
        // Only a plan awaiting confirmation can start, and the next line clears that flag, so
        // repeated confirms return here.
        if (!plan.awaitingConfirm) return
        // Cancels any earlier plan run so at most one runPlanSteps job is active.
        planJob?.cancel()
        val started = plan.copy(status = "running", awaitingConfirm = false)
        _state.update { it.copy(plan = started) }
        planJob = viewModelScope.launch {
            try {
                runPlanSteps(started)
            } catch (e: CancellationException) {
                // On cancellation the plan and its pending steps are cleared, leaving no half-run
                // plan on screen.
                _state.update { it.copy(plan = null, pendingSteps = emptyList()) }
            } finally {
                planJob = null
            }
        }
    }

    fun setAutoPlan(enabled: Boolean) {
        _state.update { it.copy(autoPlanEnabled = enabled) }
    }

    fun toggleAutoPlan() {
        _state.update { it.copy(autoPlanEnabled = !it.autoPlanEnabled) }
    }

    fun selectModel(modelId: String) {
        // Estimates with the new model id before the state switches to it.
        val stats = estimateTokens(_state.value.messages, modelId, _state.value.models)
        _state.update {
            it.copy(
                selectedModel = modelId,
                estimatedTokens = stats.estimatedTokens,
                contextWindowTokens = stats.contextWindowTokens,
            )
        }
        // The UI updates at once and the saved setting follows.
        viewModelScope.launch {
            val settings = settingsRepo.getSettings()
            settingsRepo.updateSettings(settings.copy(modelId = modelId))
        }
    }

}
