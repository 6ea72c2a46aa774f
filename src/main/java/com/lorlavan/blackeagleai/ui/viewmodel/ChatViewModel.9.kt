package com.lorlavan.blackeagleai.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorlavan.blackeagleai.data.repo.ThreadRepository
import com.lorlavan.blackeagleai.domain.ChatEngine
import com.lorlavan.blackeagleai.domain.ToolRunner
import com.lorlavan.blackeagleai.ui.state.ChatUiState
import com.lorlavan.blackeagleai.ui.state.PlanState
import com.lorlavan.blackeagleai.ui.state.PlanStepState
import com.lorlavan.blackeagleai.ui.state.StatusTask
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val engine = ChatEngine()
    private val toolRunner = ToolRunner()

    private val threadRepo = ThreadRepository(application)

    private val _state = MutableStateFlow(
        ChatUiState(
            title = "New Chat",
            messages = emptyList(),
            execMode = ExecMode.PLAN,
            enableTools = true,
            streaming = false,
            autoFollow = true,
            attachments = emptyList(),
            selectedModelId = null,
        ),
    )
    val state: StateFlow<ChatUiState> = _state

    // Runs each plan step in order, keeping the plan and task list in the UI state up to date,
    // then reloads the thread's messages and token estimate once the plan is done.
    private suspend fun runPlanSteps(plan: PlanState) {
        // Without an active thread, nothing runs and the state is left unchanged.
        val threadId = _state.value.activeThreadId ?: return
        val outputs = mutableListOf<String>()
        var currentPlan = plan
        val tasks = mutableListOf<StatusTask>()
        for ((idx, step) in plan.steps.withIndex()) {
            tasks.add(StatusTask(id = step.id, title = step.title, status = "running"))
            _state.update {
                it.copy(
                    plan = currentPlan.copy(steps = currentPlan.steps.map { s ->
                        if (s.id == step.id) s.copy(status = "running") else s
                    }),
                    tasks = tasks.toList(),
                )
            }
            try {
                val output = runPlanStep(threadId, currentPlan.goal, step, outputs, idx == currentPlan.steps.lastIndex)
                currentPlan = currentPlan.copy(steps = currentPlan.steps.map { s ->
                    if (s.id == step.id) s.copy(status = "success", output = output) else s
                })
                // Exactly one task is appended per step, so the last entry always belongs to the
                // step being run.
                tasks[tasks.lastIndex] = StatusTask(id = step.id, title = step.title, status = "success")
                _state.update { it.copy(plan = currentPlan, tasks = tasks.toList()) }
                // Appended only after success, so step n sees the outputs of steps 0 to n-1 as
                // previousOutputs.
                outputs.add(output)
            } catch (ce: CancellationException) {
                _state.update { it.copy(plan = null, planRunning = false, tasks = emptyList()) }
                return
            } catch (e: Exception) {
                currentPlan = currentPlan.copy(status = "failed", steps = currentPlan.steps.map {
                    if (it.id == step.id) it.copy(status = "failed") else it
                })
                tasks[tasks.lastIndex] = StatusTask(id = step.id, title = step.title, status = "failed")
                _state.update { it.copy(plan = currentPlan, tasks = tasks.toList()) }
                // On failure, the final message carries only the error text, or "failed" when it
                // has none. Earlier outputs are dropped.
                addFinalPlanMessage(threadId, listOf(e.message ?: "failed"))
                _state.update { it.copy(plan = null, planRunning = false, tasks = emptyList()) }
                return
            }
        }
        addFinalPlanMessage(threadId, outputs)

        // Only the latest 200 messages are reloaded, and the token estimate is computed from
        // those.
        val msgs = threadRepo.listMessages(threadId, limit = 200).map { toUiMessage(it) }
        val stats = estimateTokens(msgs, _state.value.selectedModelId, _state.value.models)
        _state.update {
            it.copy(
                messages = msgs,
                plan = null,
                planRunning = false,
                estimatedTokens = stats.estimatedTokens,
                contextWindowTokens = stats.contextWindowTokens,
                tasks = emptyList(),
                statusText = null,
                currentTool = null,
                error = null,
            )
        }
    }

    private suspend fun runPlanStep(
        threadId: String,
        goal: String,
        step: PlanStepState,
        previousOutputs: List<String>,
        isLastStep: Boolean,
    ): String {
        val allTools = toolRunner.toolDefinitions()
        // Only tools matching this step's instruction are offered to the model.
        val tools = filterToolDefs(allTools, step.instruction)

        val planPrompt = buildPlanStepPrompt(goal, step, previousOutputs, isLastStep, emptyList())
        val systemPrompt = selectPlanSystemPrompt(isLastStep)
        val modelId = _state.value.selectedModelId

        val firstPass = engine.streamChatWithTools(
            threadId = threadId,
            userInput = planPrompt,
            modelId = modelId,
            systemPrompt = systemPrompt,
            tools = tools,
        ) { _ -> }

        // With no tool calls, the first answer is the step's output. Otherwise, one round of tools
        // runs, then a second call without tools, so a step never gets more than one tool round.
        if (firstPass.toolCalls.isEmpty()) return firstPass.content

        val toolResults = executeToolCallsForPlan(threadId, firstPass.toolCalls)

        val planPromptWithTools = buildPlanStepPrompt(goal, step, previousOutputs, isLastStep, toolResults)
        return engine.streamChat(
            threadId = threadId,
            userInput = planPromptWithTools,
            modelId = _state.value.selectedModelId,
            systemPrompt = systemPrompt,
        ) { _ -> }
    }
}
