package com.lorlavan.blackeagleai.ui.util

/**
 * Normalize messy LLM markdown before rendering.
 *
 * Goals:
 * - force valid heading blocks (`### Title` on its own line)
 * - split tightly-merged headings/list items
 * - render every heading at the same level
 */
object MarkdownNormalizer {

    // <word>12. <text>  or  <word>- <text>  -> move marker to line start
    private val NUM_BULLET = Regex("([^\\n])\\s*(\\d+\\.\\s)")
    private val DASH_BULLET = Regex("([^\\n])\\s*(-\\s)")
    // <word>## Title -> move the heading marker to its own line (a hash is part of the marker)
    private val INLINE_HEADING = Regex("([^\\n#])\\s*(#{1,6})\\s")
    // ##Title (no space) -> ## Title
    private val HEADING_ON_LINE = Regex("(^|\\n)(#{1,6})([^#\\s])")

    // a block heading line (even if it has body text on same line)
    private val HEADING_BLOCK = Regex("^(\\s{0,3})(#{1,6})\\s+(.*)$")

    fun normalize(markdown: String): String {
        if (markdown.isBlank()) return markdown

        var text = markdown
        // 0) normalize line endings
        text = text.replace("\r\n", "\n")
        // 1) and 2) run outside fenced code blocks only: split on the fences, every odd part is code
        text = text.split("```").mapIndexed { i, part ->
            var out = part
            if (i % 2 == 0) {
                // 1) ensure headings have a space after the hashes
                out = out.replace(HEADING_ON_LINE, "$1$2 $3")
                // 2) split headings and list items that are glued to preceding text
                out = out.replace(INLINE_HEADING, "$1\n$2 ")
                // Any "- " after a non-newline character is split, so hyphenated ranges like
                // "a - b" also break onto a new line.
                out = out.replace(DASH_BULLET, "$1\n$2")
                out = out.replace(NUM_BULLET, "$1\n$2")
            }
            out
        }.joinToString("```")

        return renderHeadingsSafely(text).trim()
    }

    /**
     * Rewrites every heading outside code blocks to a `###` heading.
     */
    private fun renderHeadingsSafely(text: String): String {
        val lines = text.split("\n")
        var inCode = false
        return buildString {
            lines.forEachIndexed { idx, line ->
                var out = line
                // never touch fenced code blocks
                if (out.trimStart().startsWith("```")) {
                    // A fence line toggles code state and is copied unchanged, so headings between
                    // fences are left alone.
                    inCode = !inCode
                    append(out)
                    if (idx != lines.lastIndex) append('\n')
                    return@forEachIndexed
                }
                if (!inCode) {
                    val m = HEADING_BLOCK.matchEntire(out)
                    if (m != null) {
                        val indent = m.groupValues[1]
                        val content = m.groupValues[3].trim()
                        // Indent of up to three spaces is kept so the line still parses as a
                        // heading; the original level is dropped.
                        out = indent + "### " + content
                    }
                }
                append(out)
                if (idx != lines.lastIndex) {
                    append('\n')
                    // ensure a blank separator after heading lines to avoid merging with following body text
                    if (!inCode && HEADING_BLOCK.matches(out)) {
                        val next = lines.getOrNull(idx + 1).orEmpty()
                        if (next.isNotBlank()) append('\n')
                    }
                }
            }
        }.replace(Regex("\\n{3,}"), "\n\n")
    }
}
