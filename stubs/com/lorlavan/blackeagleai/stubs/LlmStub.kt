// Stands in for an OpenAI-compatible LLM endpoint, in both URL forms that
// data/network/OpenAiCompatibleClient builds: OpenAI ({endpoint}/chat/completions, {endpoint}/files,
// key in "Authorization: Bearer") and Azure ({endpoint}/openai/deployments/{model}/chat/completions
// ?api-version=..., key in "api-key"). Chat completions are answered streamed (SSE: content deltas,
// tool-call deltas, a usage chunk, [DONE]) or not; POST .../files keeps the upload and returns its id.
// Every reply is computed from the messages sent: when the user's words name an offered tool it asks
// for that tool with arguments taken from the words; after tool results it answers from them.
package com.lorlavan.blackeagleai.stubs

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class LlmStub(val apiKey: String = "sk-stub-llm") : Dispatcher() {
    /** Uploaded files by id: file name to bytes. */
    val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    /** Every chat request body received, in order. */
    val chatRequests = CopyOnWriteArrayList<JsonObject>()
    /** Pause between 64-byte pieces of a streamed reply (0 = none), so a client can stop one mid-stream. */
    @Volatile var streamDelayMs = 0L
    private val ids = AtomicInteger()

    class Answer(val content: String, val calls: List<Pair<String, JsonObject>> = emptyList())

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return jsonResponse(400, errorBody("no url"))
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (request.getHeader("api-key") != apiKey && bearer != apiKey) {
            return jsonResponse(401, errorBody("Incorrect API key provided."))
        }
        val path = url.encodedPath
        val deployment = path.substringAfter("/openai/deployments/", "").substringBefore('/').ifBlank { null }
        return when {
            request.method != "POST" -> jsonResponse(405, errorBody("Method not allowed"))
            deployment != null && url.queryParameter("api-version") == null ->
                jsonResponse(404, errorBody("api-version query parameter is required"))
            path.endsWith("/chat/completions") ->
                chat(request.jsonBody() ?: return jsonResponse(400, errorBody("Body is not JSON")), deployment)
            path.endsWith("/files") -> upload(request)
            else -> jsonResponse(404, errorBody("No route for $path"))
        }
    }

    private fun upload(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return jsonResponse(400, errorBody("multipart/form-data expected"))
        var name = ""
        var purpose = ""
        var bytes: ByteArray? = null
        MultipartReader(request.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val content = part.body.readByteArray()
                when (Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)) {
                    "file" -> {
                        bytes = content
                        name = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                    }
                    "purpose" -> purpose = String(content)
                }
            }
        }
        // Only the file part is required here, so a missing or unknown purpose is stored as given,
        // even empty. The OpenAI files endpoint rejects an upload without a valid purpose.
        val data = bytes ?: return jsonResponse(400, errorBody("file part missing"))
        val id = "file-${ids.incrementAndGet()}"
        files[id] = name to data
        return jsonResponse(200, buildJsonObject {
            put("id", id); put("object", "file"); put("bytes", data.size); put("filename", name); put("purpose", purpose)
        })
    }

    private fun chat(body: JsonObject, deployment: String?): MockResponse {
        chatRequests += body
        val messages = (body["messages"] as? JsonArray)?.mapNotNull { it as? JsonObject }
            ?: return jsonResponse(400, errorBody("messages is required"))
        val fileId = messages.firstNotNullOfOrNull { text(it).trim().takeIf { t -> t.startsWith("fileid://") } }
            ?.removePrefix("fileid://")
        if (fileId != null && !files.containsKey(fileId)) return jsonResponse(400, errorBody("File $fileId not found"))
        val tools = (body["tools"] as? JsonArray)?.mapNotNull { (it as? JsonObject).obj("function") }.orEmpty()
        // Only "none" in tool_choice changes anything here. "auto", "required" or a named function
        // all leave the choice to the word matching in toolCalls, whereas the OpenAI API forces a
        // tool call for "required" or a named function.
        val answer = answer(messages, if (body.str("tool_choice") == "none") emptyList() else tools)
        val id = "chatcmpl-${ids.incrementAndGet()}"
        val model = deployment ?: body.str("model").orEmpty()
        val calls = answer.calls.map { (name, args) -> Triple("call_${ids.incrementAndGet()}", name, args.toString()) }
        val finish = if (calls.isEmpty()) "stop" else "tool_calls"
        val promptTokens = messages.sumOf { tokens(text(it)) }
        val completionTokens = tokens(answer.content) + calls.sumOf { tokens(it.third) }
        val usage = buildJsonObject {
            put("prompt_tokens", promptTokens); put("completion_tokens", completionTokens)
            put("total_tokens", promptTokens + completionTokens)
        }
        fun envelope(kind: String, choices: JsonArray?, usage: JsonObject?) = buildJsonObject {
            put("id", id); put("object", kind); put("created", System.currentTimeMillis() / 1000); put("model", model)
            put("choices", choices ?: JsonArray(emptyList())); usage?.let { put("usage", it) }
        }
        fun choice(key: String, message: JsonObject, finishReason: String?) =
            JsonArray(listOf(buildJsonObject { put("index", 0); put(key, message); put("finish_reason", finishReason) }))
        fun callJson(index: Int?, id: String?, name: String?, args: String) = buildJsonObject {
            index?.let { put("index", it) }
            id?.let { put("id", it); put("type", "function") }
            putJsonObject("function") { name?.let { put("name", it) }; put("arguments", args) }
        }

        if (body.str("stream") != "true") {
            val message = buildJsonObject {
                // A reply that only calls tools carries content "" here, while the OpenAI API
                // usually sends null content with tool calls.
                put("role", "assistant"); put("content", answer.content)
                if (calls.isNotEmpty()) put("tool_calls", JsonArray(calls.map { callJson(null, it.first, it.second, it.third) }))
            }
            return jsonResponse(200, envelope("chat.completion", choice("message", message, finish), usage))
        }
        val chunks = mutableListOf<JsonElement>()
        fun delta(delta: JsonObject, finishReason: String? = null) =
            chunks.add(envelope("chat.completion.chunk", choice("delta", delta, finishReason), null))
        delta(buildJsonObject { put("role", "assistant") })
        Regex("\\s*\\S+\\s*").findAll(answer.content).forEach { delta(buildJsonObject { put("content", it.value) }) }
        calls.forEachIndexed { index, (callId, name, args) ->
            delta(buildJsonObject { putJsonArray("tool_calls") { add(callJson(index, callId, name, "")) } })
            args.chunked((args.length + 1) / 2).forEach { piece ->
                delta(buildJsonObject { putJsonArray("tool_calls") { add(callJson(index, null, null, piece)) } })
            }
        }
        delta(JsonObject(emptyMap()), finish)
        if (body.obj("stream_options").str("include_usage") == "true") chunks.add(envelope("chat.completion.chunk", null, usage))
        val sse = chunks.joinToString("") { "data: $it\n\n" } + "data: [DONE]\n\n"
        return MockResponse().setHeader("Content-Type", "text/event-stream").setBody(sse).apply {
            if (streamDelayMs > 0) throttleBody(64, streamDelayMs, TimeUnit.MILLISECONDS)
        }
    }

    // ---- the replies, computed from the conversation ----

    private fun answer(messages: List<JsonObject>, tools: List<JsonObject>): Answer {
        // An empty messages array gets this greeting instead of an error. The OpenAI API rejects
        // an empty messages array with a 400.
        val last = messages.lastOrNull { it.str("role") != "system" } ?: return Answer("Hello! Ask me anything.")
        if (last.str("role") == "tool") return Answer(fromToolResults(messages))
        val userText = text(last)
        val system = messages.filter { it.str("role") == "system" }.joinToString("\n") { text(it) }
        val calls = toolCalls(focus(userText), tools, messages)
        if (calls.isNotEmpty()) return Answer("", calls)
        val reply = compose(system, userText, last, messages)
        // a plan's non-final step asks for {"result": ...} in its system prompt (its user prompt may quote earlier results)
        val wantsJson = "{\"result\"" in system
        return Answer(if (wantsJson) buildJsonObject { put("result", reply) }.toString() else reply)
    }

    private fun fromToolResults(messages: List<JsonObject>): String {
        val names = messages.flatMap { (it["tool_calls"] as? JsonArray).orEmpty() }
            .mapNotNull { it as? JsonObject }.associate { it.str("id") to it.obj("function").str("name") }
        return messages.takeLastWhile { it.str("role") == "tool" }.joinToString("\n\n") { m ->
            val name = names[m.str("tool_call_id")] ?: "the tool"
            "From $name:\n\n${text(m).trim().take(1500).ifBlank { "(no output)" }}"
        }
    }

    /** A plan step's prompt names its tools in its "Current step" line; any other prompt in all its words. */
    private fun focus(userText: String): String =
        Regex("(?:Current step:|当前步骤：)(.*)").find(userText)?.groupValues?.get(1) ?: userText

    private fun toolCalls(words: String, tools: List<JsonObject>, messages: List<JsonObject>): List<Pair<String, JsonObject>> {
        fun hits(patterns: (String) -> String?) = tools.mapNotNull { fn ->
            val pattern = fn.str("name")?.let(patterns) ?: return@mapNotNull null
            Regex(pattern, RegexOption.IGNORE_CASE).find(words)?.let { fn to it }
        }.sortedBy { it.second.range.first }
        // A tool's own name ("webSearch", "web search") wins; common phrasings only when no name is there.
        val found = hits { name ->
            "\\b(${Regex.escape(name)}|${name.split(Regex("(?=[A-Z])")).joinToString("\\s+") { Regex.escape(it) }})\\b"
        }.ifEmpty { hits { TOOL_PHRASES[it] } }
        return found.mapIndexed { i, (fn, match) ->
            val end = found.getOrNull(i + 1)?.second?.range?.first ?: words.length
            val after = words.substring(match.range.last + 1, maxOf(end, match.range.last + 1))
            val before = words.substring(found.getOrNull(i - 1)?.second?.range?.last?.plus(1) ?: 0, match.range.first)
            fn.str("name")!! to arguments(fn, after.ifBlank { before }, messages)
        }
    }

    /** key=value / key="some words" pairs for the tool's parameters; the remaining words fill its main one. */
    private fun arguments(fn: JsonObject, words: String, messages: List<JsonObject>): JsonObject {
        val props = fn.obj("parameters").obj("properties") ?: JsonObject(emptyMap())
        val required = (fn.obj("parameters")?.get("required") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
        val args = LinkedHashMap<String, JsonElement>()
        var rest = words
        Regex("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s,;]+))").findAll(words).filter { it.groupValues[1] in props }.forEach { m ->
            val key = m.groupValues[1]
            val value = m.groupValues[2].ifEmpty { m.groupValues[3] }
            args[key] = when (props.obj(key).str("type")) {
                "integer", "number" -> value.toLongOrNull()?.let { JsonPrimitive(it) } ?: JsonPrimitive(value)
                "boolean" -> value.toBooleanStrictOrNull()?.let { JsonPrimitive(it) } ?: JsonPrimitive(value)
                "object" -> runCatching { stubJson.parseToJsonElement(value) }.getOrElse { JsonPrimitive(value) }
                else -> JsonPrimitive(value)
            }
            rest = rest.replace(m.value, " ")
        }
        rest = rest.trim().replace(Regex("^(?:(?:for|about|on|to|with|of|that|saying)\\s+|[:,\\-]\\s*)+", RegexOption.IGNORE_CASE), "")
            .trim().trimEnd('.', '?', '!', ',')
        val main = required.firstOrNull { props.obj(it).str("type") == "string" }
            ?: listOf("query", "content", "instruction", "purpose").firstOrNull { it in props }
        if (main == "content" && rest.isBlank()) {
            // "export that as pdf": the content is the last reply of the assistant
            rest = messages.lastOrNull { it.str("role") == "assistant" && text(it).isNotBlank() }?.let { text(it) }.orEmpty()
        }
        if (main != null && main !in args && rest.isNotBlank()) args[main] = JsonPrimitive(rest)
        if ("title" in props && "title" !in args && main == "content" && rest.isNotBlank()) {
            args["title"] = JsonPrimitive(rest.lines().first().replace(Regex("[#*`]"), "").trim().split(Regex("\\s+")).take(6).joinToString(" "))
        }
        return JsonObject(args)
    }

    private fun compose(system: String, userText: String, last: JsonObject, messages: List<JsonObject>): String {
        val fileId = messages.firstNotNullOfOrNull { text(it).trim().takeIf { t -> t.startsWith("fileid://") } }?.removePrefix("fileid://")
        val media = (last["content"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            .firstOrNull { it.str("type") == "image_url" || it.str("type") == "video_url" }
        return when {
            "Extract the main article body" in system ->
                userText.lines().filterNot { it.trimStart().startsWith("#") }.joinToString("\n").trim()
            fileId != null -> {
                val (name, bytes) = files.getValue(fileId)
                val lines = String(bytes).lines().filter { it.isNotBlank() }
                "Document **$name**: ${bytes.size} bytes, ${lines.size} lines, ${lines.sumOf { words(it).size }} words.\n\n" +
                    "First line: ${lines.firstOrNull().orEmpty().take(200)}\n\nAsked: ${userText.trim()}"
            }
            media != null -> describeMedia(media, userText)
            "\"steps\"" in userText && ("User request:" in userText || "用户需求：" in userText) -> plan(userText)
            "Current step:" in userText || "当前步骤：" in userText -> {
                val step = focus(userText).trim()
                val goal = Regex("(?:Overall goal:|总目标：)(.*)").find(userText)?.groupValues?.get(1)?.trim().orEmpty()
                val toolLines = userText.lines().filter { it.startsWith("- ") }
                "Step \"$step\" done for the goal \"$goal\"." +
                    if (toolLines.isEmpty()) "" else "\n\nFrom the tools:\n\n" + toolLines.joinToString("\n")
            }
            else -> {
                val said = userText.trim()
                val turn = messages.count { it.str("role") == "user" }
                "You said: \"${said.take(500)}\"\n\nThat is ${words(said).size} words and ${said.length} characters " +
                    "(your message $turn in this chat)."
            }
        }
    }

    private fun describeMedia(part: JsonObject, instruction: String): String {
        val kind = part.str("type")!!.removeSuffix("_url")
        val url = part.obj(part.str("type")!!).str("url").orEmpty()
        if (!url.startsWith("data:")) return "The $kind at $url, looked at for: ${instruction.trim()}"
        val mime = url.removePrefix("data:").substringBefore(';')
        val bytes = runCatching { Base64.getDecoder().decode(url.substringAfter(",")) }.getOrDefault(ByteArray(0))
        val png = bytes.size >= 24 && bytes[1] == 'P'.code.toByte() && bytes[2] == 'N'.code.toByte()
        val size = if (png) {
            fun int(at: Int) = (0..3).fold(0) { acc, i -> (acc shl 8) or (bytes[at + i].toInt() and 0xff) }
            ", ${int(16)}x${int(20)} px"
        } else ""
        return "The $kind ($mime, ${bytes.size} bytes$size), looked at for: ${instruction.trim()}"
    }

    private fun plan(prompt: String): String {
        val request = prompt.substringAfter("User request:").substringAfter("用户需求：").trim()
        val parts = request.split(Regex("\\n+|(?<=[.!?。！？;；])\\s*|(?i)\\s+then\\s+|然后")).map { it.trim().replace(Regex("^(?i)(and )?then\\s+"), "") }.filter { it.isNotBlank() }.take(5)
        return buildJsonObject {
            put("goal", parts.firstOrNull().orEmpty().take(80))
            putJsonArray("steps") {
                parts.forEach { step -> addJsonObject { put("title", words(step).take(4).joinToString(" ")); put("instruction", step) } }
            }
        }.toString()
    }

    private fun words(s: String) = s.split(Regex("\\s+")).filter { it.isNotBlank() }

    /**
     * Usage is estimated as a quarter of the characters, rounded up, so a 10-character text counts
     * as 3 tokens. The real service counts tokens with its tokenizer.
     */
    private fun tokens(s: String) = (s.length + 3) / 4

    private fun text(message: JsonObject): String = when (val content = message["content"]) {
        is JsonPrimitive -> content.contentOrNull.orEmpty()
        is JsonArray -> content.mapNotNull { (it as? JsonObject).str("text") }.joinToString("\n")
        else -> ""
    }

    private companion object {
        /** Everyday phrasings that name a tool, used when the words hold no tool name. */
        val TOOL_PHRASES = mapOf(
            "webSearch" to "\\b(search the web|search for|look up)\\b",
            "exportToNotion" to "\\b(to notion|notion page)\\b",
            "exportPdfFile" to "\\b((as|to|into) (a )?pdf|pdf file)\\b",
            "exportDocxFile" to "\\b((as|to|into) (a )?docx|docx file|word document)\\b",
            "exportMdFile" to "\\b((as|to|into) (a )?markdown|markdown file)\\b",
            "dispatchDeviceTask" to "\\b(dispatch|on (my|another|the other) device)\\b",
            "extractVisionContent" to "\\b(this|the) (image|photo|picture|video)\\b",
            "analyzeDocument" to "\\banaly[sz]e (this|the) (document|file)\\b",
            "readUploadedFile" to "\\b(raw content|read (this|the) file)\\b",
        )
    }
}
