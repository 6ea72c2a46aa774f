package com.lorlavan.blackeagleai.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorlavan.blackeagleai.data.network.LlmUsage

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private data class PlanToolResult(
        val name: String,
        val status: String,
        val output: String
    )

    private data class TokenStats(
        val estimatedTokens: Int,
        val contextWindowTokens: Int
    )

    // Sums token usage across several LLM calls; missing counts are treated as zero.
    private class UsageAccumulator {
        private var promptTokens = 0
        private var completionTokens = 0
        private var totalTokens = 0

        fun add(usage: LlmUsage?) {
            if (usage == null) return
            promptTokens += usage.promptTokens ?: 0
            completionTokens += usage.completionTokens ?: 0
            // The total is summed as reported, not derived, so it can differ from prompt plus
            // completion when a call omits a field.
            totalTokens += usage.totalTokens ?: 0
        }

        fun toUsage(): LlmUsage? {
            // All-zero sums return null, so calls that reported no usage or only zeros read as no
            // usage rather than a zero count.
            if (promptTokens == 0 && completionTokens == 0 && totalTokens == 0) return null
            return LlmUsage(
                promptTokens = promptTokens,
                completionTokens = completionTokens,
                totalTokens = totalTokens
            )
        }
    }

}
