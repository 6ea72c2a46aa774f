package com.lorlavan.blackeagleai.ui.util

/**
 * Heuristics to decide when a conversation turn should be promoted to a document.
 */
object DocumentHeuristics {

    /** Returns true if the assistant response should be rendered as a document. */
    fun isDocument(content: String): Boolean {
        if (content.isBlank()) return false
        val score = score(content)
        // Scores range from 0 to 6, so reaching 4 takes at least two strong signals, e.g. 800+
        // characters plus one heading.
        return score >= 4
    }

    /**
     * Each signal adds points independently; with a 900-character reply, two headings and five
     * bullets the score is 2 + 2 + 1 = 5.
     */
    fun score(content: String): Int {
        val text = content.trim()
        var s = 0

        // length is a strong signal: documents are usually long-form
        s += when {
            text.length >= 800 -> 2
            text.length >= 400 -> 1
            else -> 0
        }

        val headingPattern = Regex("^#{1,3}\\s+", RegexOption.MULTILINE)
        if (headingPattern.findAll(text).count() >= 1) s += 2

        val listPattern = Regex("^\\s*(?:[-*+]\\s+|\\d+\\.\\s+)", RegexOption.MULTILINE)
        if (listPattern.findAll(text).count() >= 4) s += 1

        // paragraphs separated by blank lines strongly suggests prose
        val paragraphs = text.split(Regex("\\n{2,}")).filter { it.isNotBlank() }
        if (paragraphs.size >= 4) s += 1

        return s
    }

    /** Derives a reasonable title from the first heading or first line. */
    fun deriveTitle(content: String): String {
        val lines = content.lines().map { it.trim() }.filter { it.isNotBlank() }
        if (lines.isEmpty()) return "document"
        // Only `#` and `##` lines count as title headings; a `###` line falls back to the first
        // non-blank line.
        val heading = lines.firstOrNull { it.startsWith("# ") || it.startsWith("## ") }
        val raw = heading?.replace(Regex("^#+\\s*"), "") ?: lines.first()
        // Markdown emphasis is stripped before the 80-character cut, so the limit applies to
        // visible text.
        return raw.replace(Regex("[`*_]+"), "").take(80).ifBlank { "document" }
    }
}
