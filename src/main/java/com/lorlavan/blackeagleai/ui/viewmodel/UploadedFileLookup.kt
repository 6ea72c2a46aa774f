package com.lorlavan.blackeagleai.ui.viewmodel

import com.lorlavan.blackeagleai.domain.UploadedFileData

internal class UploadedFileLookup(private val receiver: ChatViewModel) : (String) -> UploadedFileData? {
    /**
     * Returns null when the thread has no uploaded file, as the nullable type allows.
     */
    override fun invoke(threadId: String): UploadedFileData? = receiver.getUploadedFileForThread(threadId)
}
