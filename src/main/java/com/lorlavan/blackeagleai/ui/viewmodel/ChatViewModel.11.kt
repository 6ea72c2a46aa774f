package com.lorlavan.blackeagleai.ui.viewmodel

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import com.lorlavan.blackeagleai.data.network.NotionApiClient
import com.lorlavan.blackeagleai.domain.UploadedFileData
import com.lorlavan.blackeagleai.ui.state.ChatUiState
import com.lorlavan.blackeagleai.ui.state.ExportType
import com.lorlavan.blackeagleai.ui.state.UploadedFileUi
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

// Chat view model helpers: derive plan goals and steps from chat text, find Notion page ids,
// and read and describe uploaded files for a chat thread.
class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application

    private val llmClient = LlmApiClient()
    private val settingsStore = SettingsStore(application)
    internal val notionClient = NotionApiClient()

    private val _state = MutableStateFlow(
        ChatUiState(
            currentModel = "",
            notionPageId = settingsStore.notionPageId.orEmpty()
        )
    )
    val state: MutableStateFlow<ChatUiState> = _state

    private val maxUploadBytes = MAX_UPLOAD_BYTES
    /**
     * Keyed by thread id, so each thread holds at most one file and a new upload replaces it.
     */
    private val uploadedFiles = mutableMapOf<String, UploadedFileData>()

    private fun derivePlanGoal(content: String, useEnglish: Boolean): String {
        val trimmed = content.trim()
        return if (isArticleRequest(trimmed)) {
            val topic = extractArticleTopic(trimmed)
            if (useEnglish) {
                if (!topic.isNullOrBlank()) "Produce a usable article (topic: $topic)" else "Produce a usable article"
            } else {
                if (!topic.isNullOrBlank()) "输出一篇可用的文章（主题：$topic）" else "输出一篇可用的文章"
            }
        } else {
            // Non-article requests use their first 120 chars as the goal.
            trimmed.take(120)
        }
    }

    private fun isArticleRequest(content: String): Boolean {
        // Lowercasing only affects the English keywords, and any substring hit counts as an
        // article request.
        val lower = content.lowercase()
        return listOf("写一篇", "撰写", "文章", "博客", "报告", "essay", "article", "blog")
            .any { lower.contains(it) }
    }

    private fun extractArticleTopic(content: String): String? {
        val patterns = listOf(
            Regex("写一篇\\s*([^。\\n]+)"),
            Regex("写一篇关于\\s*([^。\\n]+)"),
            Regex("写一篇有关\\s*([^。\\n]+)"),
            Regex("撰写一篇\\s*([^。\\n]+)")
        )
        // Patterns are tried in list order and the first non-blank capture wins. Each capture
        // stops at '。' or a newline, and the result is capped at 40 chars.
        for (pattern in patterns) {
            val match = pattern.find(content)
            val topic = match?.groupValues?.getOrNull(1)?.trim().orEmpty()
            if (topic.isNotBlank()) {
                return topic.take(40)
            }
        }
        return null
    }

    private fun extractExplicitSteps(content: String): List<String> {
        val numberedPrefix = Regex(
            pattern = """^\s*(?:\d+[.)]|[-*•]|第[一二三四五六七八九十]+步|步骤\s*\d+|step\s*\d+)\s*[、.:：-]*""",
            option = RegexOption.IGNORE_CASE
        )
        // Lines without a list-style prefix are dropped. For example, "2) 打开设置" yields "打开设置" and
        // "Step 3:" alone yields nothing. At most 5 steps are kept.
        return content.split("\n")
            .mapNotNull { line ->
                val trimmed = line.trim()
                if (trimmed.isBlank()) return@mapNotNull null
                val match = numberedPrefix.find(trimmed) ?: return@mapNotNull null
                val rest = trimmed.substring(match.range.last + 1).trim()
                rest.ifBlank { null }
            }
            .take(5)
    }

    private fun splitByConnectors(content: String): List<String> {
        val parts = content.split(Regex("首先|然后|接着|其次|最后|finally|then|next", RegexOption.IGNORE_CASE))
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .take(5)
        // Fewer than two parts means no connector split the text, so no steps are derived.
        return if (parts.size > 1) parts else emptyList()
    }

    private fun currentThreadKey(): String {
        // With no active thread, uploads are kept under the shared draft key.
        return _state.value.activeThreadId ?: draftThreadKey()
    }

    private fun draftThreadKey(): String {
        return "__draft__"
    }

    internal fun getUploadedFileForThread(threadId: String): UploadedFileData? {
        return uploadedFiles[threadId]
    }

    private suspend fun readUploadedFile(uri: Uri): UploadedFileData? {
        return withContext(Dispatchers.IO) {
            val resolver = appContext.contentResolver
            val mimeType = resolver.getType(uri) ?: "application/octet-stream"
            var name = "uploaded_file"
            var sizeBytes = 0L
            resolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (cursor.moveToFirst()) {
                    if (nameIndex >= 0) {
                        name = cursor.getString(nameIndex) ?: name
                    }
                    if (sizeIndex >= 0) {
                        sizeBytes = cursor.getLong(sizeIndex)
                    }
                }
            }

            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            var readTotal = 0
            var truncated = false
            // Null is returned only after the metadata query has already run, and nothing is
            // stored for an unreadable uri.
            val input = resolver.openInputStream(uri) ?: return@withContext null
            input.use { stream ->
                while (true) {
                    val read = stream.read(buffer)
                    if (read <= 0) break
                    // Space left under maxUploadBytes. It reaches zero only when the cap is filled
                    // and the stream still has data, so a file of exactly the cap size is not
                    // marked truncated.
                    val allowed = maxUploadBytes - readTotal
                    if (allowed <= 0) {
                        truncated = true
                        break
                    }
                    val toWrite = if (read > allowed) allowed else read
                    output.write(buffer, 0, toWrite)
                    readTotal += toWrite
                    // A partial write means the cap cut this chunk. Reading stops and the stored
                    // bytes are a prefix of the file.
                    if (toWrite < read) {
                        truncated = true
                        break
                    }
                }
            }
            val bytes = output.toByteArray()
            // Providers may omit SIZE or report 0. In that case the count of bytes read is used
            // instead, which is the capped length when truncated.
            if (sizeBytes == 0L) {
                sizeBytes = bytes.size.toLong()
            }
            UploadedFileData(
                name = name,
                mimeType = mimeType,
                sizeBytes = sizeBytes,
                data = bytes,
                truncated = truncated,
                uri = uri.toString()
            )
        }
    }

    private fun buildUploadedFilePrompt(threadId: String): String? {
        val file = uploadedFiles[threadId] ?: return null
        return buildString {
            appendLine("An uploaded file is available for this chat.")
            appendLine("Name: ${file.name}")
            appendLine("Mime: ${file.mimeType}")
            // This is the provider-reported size, which can exceed the bytes stored when the file
            // was truncated.
            appendLine("Size: ${file.sizeBytes} bytes")
            append("If it is an image or video, use extractVisionContent for analysis. If it is a document (pdf/docx/txt/md/json/csv), use analyzeDocument. Use readUploadedFile only when the user explicitly requests raw/original content.")
        }
    }

    private fun buildFinalOnlyPrompt(filePrompt: String?): String {
        val base = "Only provide the final result. Do not include reasoning, analysis, or execution steps." +
            " Output must be strict Markdown in a constrained style." +
            " Rules: do not use H1 or H2; use only '###' headings when needed; every heading must be exactly '### ' + title (space required), never '###Title';" +
            " headings must be on their own line and followed by one blank line; keep one blank line between paragraphs;" +
            " each list item must be on its own line using '-' or '1.'; wrap code in triple backticks with a language tag when possible;" +
            " do not output raw HTML except <br> when absolutely needed." +
            " Before sending the final answer, silently self-check and rewrite any invalid Markdown so the final output fully complies."
        // The file hint goes after the formatting rules, separated by a blank line.
        return if (!filePrompt.isNullOrBlank()) {
            listOf(base, filePrompt).joinToString("\n\n")
        } else {
            base
        }
    }

    private fun toUi(file: UploadedFileData): UploadedFileUi {
        return UploadedFileUi(
            name = file.name,
            sizeBytes = file.sizeBytes,
            mimeType = file.mimeType,
            uri = file.uri
        )
    }

    private suspend fun resolveNotionParentId(token: String, raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return null
        // Only text that does not normalize to an id goes to the search, with the raw text used as
        // the query.
        normalizeNotionId(trimmed)?.let { return it }
        return withContext(Dispatchers.IO) {
            notionClient.searchPageId(token, trimmed, query = trimmed)
        }
    }

    private fun normalizeNotionId(raw: String): String? {
        if (raw.isBlank()) return null
        val extracted = extractIdFromUrl(raw) ?: raw
        // Braces and hyphens are removed so a dashed 8-4-4-4-12 id becomes the 32-hex form that
        // NOTION_ID_REGEX accepts.
        val cleaned = extracted
            .replace("{", "")
            .replace("}", "")
            .replace("-", "")
            .trim()
        return if (NOTION_ID_REGEX.matches(cleaned)) cleaned else null
    }

    private fun extractIdFromUrl(raw: String): String? {
        if (!raw.contains("notion.so") && !raw.contains("notion.site")) return null
        val pathPart = raw.substringBefore("?").substringBefore("#")
        val tail = pathPart.substringAfterLast("/")
        // This takes the id after the last '-' of a slug such as "Page-Title-<id>". A tail with no
        // '-' comes back whole, so the fallback to tail applies only when the tail ends in '-'.
        val suffix = tail.substringAfterLast("-")
        return if (suffix.isNotBlank()) suffix else tail
    }

    private data class DirectExportIntent(
        val type: ExportType
    )

    companion object {
        private val NOTION_ID_REGEX = Regex("^[0-9a-fA-F]{32}$")
    }
}
