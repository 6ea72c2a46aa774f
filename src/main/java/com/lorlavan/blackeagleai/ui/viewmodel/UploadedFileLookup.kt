/*
 * Maps a thread id to its uploaded file by delegating to the view model; the result may be null.
 */
package com.lorlavan.blackeagleai.ui.viewmodel

import com.lorlavan.blackeagleai.domain.UploadedFileData

internal class UploadedFileLookup(private val viewModel: ChatViewModel) : (String) -> UploadedFileData? {
    override fun invoke(threadId: String): UploadedFileData? = viewModel.getUploadedFileForThread(threadId)
}
