package com.lorlavan.blackeagleai.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.lorlavan.blackeagleai.domain.ChatEngine
import com.lorlavan.blackeagleai.ui.state.ChatUiState
import com.lorlavan.blackeagleai.ui.state.PlanState
import com.lorlavan.blackeagleai.ui.state.PlanStepState
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val logTag = "ChatViewModel"

    private val engine = ChatEngine(application)
    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state

    private fun buildPlan(content: String): PlanState {
        val useEnglish = isLikelyEnglishInput(content)
        val goal = derivePlanGoal(content, useEnglish)
        var steps = extractExplicitSteps(content)
        // Connector splitting is tried only when no explicit steps were found.
        val connectorSteps = if (steps.isEmpty()) splitByConnectors(content) else emptyList()
        if (steps.isEmpty()) {
            steps = if (connectorSteps.isNotEmpty()) {
                connectorSteps
            } else {
                // Last resort: split on punctuation and connector words, which also match inside
                // longer words, keeping at most five non-blank pieces.
                content.split(Regex("[.,;，。；、]|然后|再|并且|并|和|与|and|then", RegexOption.IGNORE_CASE))
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .take(5)
            }
        }
        // A single piece gives no useful breakdown, so the whole request becomes one step.
        val planSteps = if (steps.size > 1) {
            steps.mapIndexed { index, step ->
                PlanStepState(
                    id = UUID.randomUUID().toString(),
                    title = buildPlanStepTitle(step, index + 1),
                    instruction = step,
                    status = "pending"
                )
            }
        } else {
            listOf(
                PlanStepState(
                    id = UUID.randomUUID().toString(),
                    title = buildPlanStepTitle(content, 1),
                    instruction = content,
                    status = "pending"
                )
            )
        }
        val finalSteps = if (shouldIncludeSearchStep(goal, planSteps)) {
            val searchStep = if (useEnglish) {
                PlanStepState(
                    id = UUID.randomUUID().toString(),
                    title = "Search the web",
                    instruction = "Search the web to gather relevant information.",
                    status = "pending"
                )
            } else {
                PlanStepState(
                    id = UUID.randomUUID().toString(),
                    title = "搜索网络",
                    instruction = "搜索网络以收集相关信息",
                    status = "pending"
                )
            }
            (listOf(searchStep) + planSteps).take(5)
        } else {
            planSteps
        }
        // Every plan starts as a preview awaiting approval, with all steps pending.
        return PlanState(
            id = UUID.randomUUID().toString(),
            goal = goal,
            status = "preview",
            steps = finalSteps,
            awaitingApproval = true
        )
    }

    /**
     * Explicit steps in the request skip the model call. They are capped at five only when a
     * search step is prepended; otherwise every extracted step is kept.
     */
    private suspend fun buildPlanWithModel(threadId: String, content: String): PlanState {
        val useEnglish = isLikelyEnglishInput(content)
        val explicitSteps = extractExplicitSteps(content)
        if (explicitSteps.isNotEmpty()) {
            val planSteps = explicitSteps.mapIndexed { index, step ->
                PlanStepState(
                    id = UUID.randomUUID().toString(),
                    title = buildPlanStepTitle(step, index + 1),
                    instruction = step,
                    status = "pending"
                )
            }
            val stepsWithSearch = if (shouldIncludeSearchStep(derivePlanGoal(content, useEnglish), planSteps)) {
                val searchStep = if (useEnglish) {
                    PlanStepState(
                        id = UUID.randomUUID().toString(),
                        title = "Search the web",
                        instruction = "Search the web to gather relevant information.",
                        status = "pending"
                    )
                } else {
                    PlanStepState(
                        id = UUID.randomUUID().toString(),
                        title = "搜索网络",
                        instruction = "搜索网络以收集相关信息",
                        status = "pending"
                    )
                }
                (listOf(searchStep) + planSteps).take(5)
            } else {
                planSteps
            }
            return PlanState(
                id = UUID.randomUUID().toString(),
                goal = derivePlanGoal(content, useEnglish),
                status = "preview",
                steps = stepsWithSearch,
                awaitingApproval = true
            )
        }
        val prompt = buildString {
            if (useEnglish) {
                append("You are a task planning assistant.\n")
                append("Output a JSON object with goal and steps fields in this format:\n")
                append("{\"goal\":\"Goal\",\"steps\":[{\"title\":\"Sample title\",\"instruction\":\"Sample instruction\"}, ...]}\n\n")
                append("Output JSON only, no extra text.\n")
                append("Generate at most 5 steps.\n")
                append("If the user provides explicit steps, keep the same order.\n")
                append("If the user asks for an article/report, the goal must be 'Produce a usable article', and the last step should be producing the article.\n\n")
                append("User request:\n")
                append(content).append("\n")
            } else {
                append("你是一个任务规划助手。\n")
                append("请输出 JSON 对象，包含 goal 和 steps 字段，结构如下：\n")
                append("{\"goal\":\"目标\",\"steps\":[{\"title\":\"示例标题\",\"instruction\":\"示例指令\"}, ...]}\n\n")
                append("只输出纯 JSON，千万不要包含任何额外解释。\n")
                append("最多生成 5 条步骤。\n")
                append("如果用户提供了明确的步骤/流程，请严格按照用户流程的顺序编排。\n")
                append("如果用户要求写文章/报告，goal 必须是‘输出一篇可用的文章’，步骤应以最终产出文章为最后一步。\n\n")
                append("用户需求：\n")
                append(content).append("\n")
            }
        }
        // The model selected at call time is used; a later change does not affect this request.
        val modelId = _state.value.selectedModelId
        // The callback is empty, so only the returned full response is parsed.
        val response = engine.streamChat(threadId, prompt, modelId, null) { }
        try {
            val cleaned = response.trim()
            // Any non-JSON response throws here. It is caught below and falls back to the
            // rule-based plan, as does a non-object entry in the steps array.
            val json = JSONObject(cleaned)
            val stepsJson = json.optJSONArray("steps")
            val goal = json.optString("goal").ifBlank {
                derivePlanGoal(content, useEnglish)
            }
            if (stepsJson != null && stepsJson.length() > 0) {
                val planSteps = mutableListOf<PlanStepState>()
                for (i in 0 until stepsJson.length()) {
                    val item = stepsJson.getJSONObject(i)
                    // Items may use "step" instead of "instruction". Items blank in both are
                    // dropped.
                    val instruction = item.optString("instruction").ifBlank { item.optString("step") }
                    // Fallback titles are numbered by array position, so dropped items leave gaps,
                    // e.g. "Step 1", "Step 3".
                    val title = item.optString("title").ifBlank { buildPlanStepTitle(instruction, i + 1) }
                    if (instruction.isNotBlank()) {
                        planSteps.add(
                            PlanStepState(
                                id = UUID.randomUUID().toString(),
                                title = title,
                                instruction = instruction,
                                status = "pending"
                            )
                        )
                    }
                }
                if (planSteps.isNotEmpty()) {
                    val stepsWithSearch = if (shouldIncludeSearchStep(goal, planSteps)) {
                        val searchStep = if (useEnglish) {
                            PlanStepState(
                                id = UUID.randomUUID().toString(),
                                title = "Search the web",
                                instruction = "Search the web to gather relevant information.",
                                status = "pending"
                            )
                        } else {
                            PlanStepState(
                                id = UUID.randomUUID().toString(),
                                title = "搜索网络",
                                instruction = "搜索网络以收集相关信息",
                                status = "pending"
                            )
                        }
                        (listOf(searchStep) + planSteps).take(5)
                    } else {
                        // Model output is capped at five steps even when it asks for more.
                        planSteps.take(5)
                    }
                    return PlanState(
                        id = UUID.randomUUID().toString(),
                        goal = goal,
                        status = "preview",
                        steps = stepsWithSearch,
                        awaitingApproval = true
                    )
                }
            }
        } catch (e: Exception) {
            Log.w(logTag, "parse json plan failed", e)
        }
        // Reached on a parse failure, a missing or empty steps array, or when every item lacks an
        // instruction.
        return buildPlan(content)
    }

    // Writing goals get a web search step unless a step already mentions searching.
    private fun shouldIncludeSearchStep(goal: String, steps: List<PlanStepState>): Boolean {
        val lower = goal.lowercase()
        // The goal is lowercased, so English keywords match in any case; Chinese keywords are
        // unaffected.
        val isWriting = lower.contains("文章") ||
            lower.contains("写") ||
            lower.contains("report") ||
            lower.contains("article")
        if (!isWriting) return false
        val hasSearch = steps.any { step ->
            val instruction = step.instruction
            // Any instruction mentioning "web" or "网络" counts as searching, even without a search
            // verb.
            instruction.contains("search", ignoreCase = true) ||
                instruction.contains("搜索") ||
                instruction.contains("web", ignoreCase = true) ||
                instruction.contains("网络")
        }
        return !hasSearch
    }

    private fun buildPlanStepTitle(instruction: String, index: Int): String {
        val cleaned = instruction.trim()
        if (cleaned.isBlank()) {
            // A blank instruction falls back to a numbered title such as "Step 2".
            return "Step $index"
        }
        // Runs of newlines become single spaces, so the title covers all lines, not only the
        // first.
        val firstLine = cleaned.replace("\n+".toRegex(), " ")
        // Titles over 24 characters are cut to 24 plus "...", e.g. 30 characters give 27.
        return if (firstLine.length > 24) firstLine.take(24) + "..." else firstLine
    }
}
