/*
 * A finished export holding its format tag, such as md or pdf, plus its title and extracted
 * content.
 */
package com.lorlavan.blackeagleai.domain

data class ExportPayload(
    val type: String,
    val title: String,
    val content: String,
)
