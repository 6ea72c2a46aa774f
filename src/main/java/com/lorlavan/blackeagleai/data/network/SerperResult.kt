/*
 * One search hit as plain strings: title, link and snippet.
 */
package com.lorlavan.blackeagleai.data.network

data class SerperResult(
    val title: String,
    val link: String,
    val snippet: String,
)
