/*
 * Names the four targets a chat export can choose between.
 */
package com.lorlavan.blackeagleai.ui.state

enum class ExportType { Markdown, Pdf, Docx, Notion }
