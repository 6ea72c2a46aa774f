package com.lorlavan.blackeagleai.data.network

/**
 * Callbacks of one streamed chat call; onComplete or onError ends it.
 */
interface LlmStreamListener {
    fun onToken(token: String)

    fun onToolCalls(deltas: List<LlmToolCallDelta>)

    /**
     * Sent only if the request set include_usage, in the final chunk.
     */
    fun onUsage(value: LlmUsage)

    fun onComplete()

    fun onError(message: String)
}
