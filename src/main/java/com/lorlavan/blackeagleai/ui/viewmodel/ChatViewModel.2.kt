package com.lorlavan.blackeagleai.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorlavan.blackeagleai.data.model.UiMessage
import com.lorlavan.blackeagleai.data.model.UiThread
import com.lorlavan.blackeagleai.data.repo.ThreadRepository
import com.lorlavan.blackeagleai.domain.ToolRunner
import com.lorlavan.blackeagleai.domain.UploadedFileData
import com.lorlavan.blackeagleai.ui.state.ChatUiState
import com.lorlavan.blackeagleai.ui.state.PlanState
import com.lorlavan.blackeagleai.util.Time
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
  private val logTag = "ChatViewModel"
  private val threadRepo = ThreadRepository(application)
  private val toolRunner = ToolRunner(application)

  private val _state = MutableStateFlow(ChatUiState())
  val state: StateFlow<ChatUiState> = _state.asStateFlow()
  private val uploadedFiles = mutableMapOf<String, UploadedFileData>()
  private var streamJob: Job? = null

  fun sendMessage() {
    // A plan that is still running blocks new messages until it finishes.
    if (_state.value.plan?.status == "running") return
    val content = _state.value.input.trim()
    if (content.isEmpty() || _state.value.isStreaming) return
    // Any earlier stream is cancelled before a new job takes the slot, so only one send writes to
    // the state at a time.
    streamJob?.cancel()
    streamJob =
      viewModelScope.launch {
        val threadId: String = _state.value.activeThreadId
          ?: run {
            val newThreadId = threadRepo.createThread("New Chat")
            val now = Time.nowIso()
            _state.update {
              it.copy(
                activeThreadId = newThreadId,
                messages = emptyList(),
                threads = listOf(UiThread(newThreadId, "New Chat", now)) + it.threads.filter { it.id != newThreadId }
              )
            }
            // Move a file uploaded before the thread existed over to the new thread
            val draftKey = draftThreadKey()
            // The draft key only holds a file uploaded before any thread existed; it moves to the
            // new thread so the prompt built later finds it.
            uploadedFiles.remove(draftKey)?.let {
              uploadedFiles[newThreadId] = it
              _state.update { st -> st.copy(uploadedFile = it.toUi()) }
            }
            newThreadId
          }
        Log.d(
          logTag,
          "sendMessage start: threadId=$threadId model=${_state.value.selectedModelId} len=${content.length}"
        )
        // The flag is read once, so toggling it mid-send does not switch the path.
        val autoPlan = _state.value.autoPlanEnabled
        _state.update {
          // With auto-plan on, the UI shows planning instead of streaming.
          it.copy(input = "", isStreaming = !autoPlan, isPlanning = autoPlan, errorMessage = null)
        }

        threadRepo.addMessage(threadId, "user", content, null, null, false)
        val timestamp = Time.nowIso()
        val userMessage = UiMessage(UUID.randomUUID().toString(), "user", content, timestamp)
        _state.update { it.copy(messages = it.messages + userMessage) }

        if (autoPlan) {
          Log.d(logTag, "sendMessage using plan preview")
          _state.update { it.copy(isPlanning = true) }
          val plan = try {
            buildPlanWithModel(threadId, content)
          } catch (e: Exception) {
            Log.w(logTag, "model plan failed, falling back", e)
            buildPlan(content)
          }
          _state.update { it.copy(isStreaming = false, isPlanning = false, plan = plan) }
          return@launch
        }

        val assistantId = UUID.randomUUID().toString()
        // An empty assistant message is added first; streaming fills it by assistantId.
        _state.update { it.copy(messages = it.messages + UiMessage(assistantId, "assistant", "", timestamp)) }

        try {
          Log.d(logTag, "sendMessage streaming LLM")
          val usageAccumulator = UsageAccumulator()
          val defs = toolRunner.toolDefinitions()
          val filteredDefs = filterToolDefs(defs, content)
          val filePrompt = buildUploadedFilePrompt(threadId)
          val exportPrompt = buildExportRoutingPrompt(content)
          val promptParts = listOfNotNull(filePrompt, exportPrompt).joinToString("\n\n")
          // When there is neither a file prompt nor an export prompt, null is passed instead of an
          // empty string.
          val finalOnlyPrompt = buildFinalOnlyPrompt(promptParts.ifBlank { null })

          try {
            streamWithTools(threadId, content, assistantId, filteredDefs, finalOnlyPrompt, usageAccumulator)
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            Log.w(logTag, "tool-enabled chat failed, retrying without tools", e)
            streamBasicChat(threadId, assistantId, content, finalOnlyPrompt, _state.value.selectedModelId)
          }

          Log.d(logTag, "sendMessage stream complete")
          updateThreadTitleIfNeeded(threadId, content)
          refreshMessages(threadId, usageAccumulator)
        } catch (e: CancellationException) {
          // A cancelled send only clears the busy flags and sets no error message.
          _state.update { it.copy(isStreaming = false, isPlanning = false) }
          return@launch
        } catch (e: Exception) {
          val message = formatErrorMessage(e.message)
          Log.e(logTag, "sendMessage failed", e)
          addGuardrailMessage(threadId, assistantId, message)
          _state.update {
            it.copy(
              isStreaming = false,
              isPlanning = false,
              errorMessage = message,
              activeToolCalls = emptyList(),
              toolLogs = emptyList()
            )
          }
          return@launch
        } finally {
          // The job slot is cleared on every exit: success, error or cancellation.
          streamJob = null
        }
      }
  }
}
