/*
 * Plain value for an uploaded file: name, size in bytes, MIME type and URI string.
 */
package com.lorlavan.blackeagleai.ui.state

data class UploadedFileUi(
    val name: String,
    val sizeBytes: Long,
    val mimeType: String,
    val uri: String
)
