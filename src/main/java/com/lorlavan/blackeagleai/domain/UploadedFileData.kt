/*
 * An uploaded file's bytes and metadata, looked up per thread for tools.
 */
package com.lorlavan.blackeagleai.domain

data class UploadedFileData(
    val name: String,
    val mimeType: String,
    val sizeBytes: Long,
    val content: ByteArray,
    val truncated: Boolean,
    val uri: String
)
