/*
 * Collects ChatViewModel's state and builds the panel through ChatPanelColumnContent, passing
 * view-model methods as its callbacks. Files from the file, photo and camera launchers all end in
 * setUploadedFile. Exports take two paths. An export request from a message goes to Notion or to
 * exportViaTool. A save, from the panel or from the pending-export dialog, first stores the export
 * in exportToSave and then opens a create-document picker chosen by type; onFileCreated writes the
 * file through ExportFileWriter on the IO dispatcher. Scrolling follows the last message through
 * TailScrollCollector and AutoScrollCollector, which share the autoScroll flags.
 */
package com.lorlavan.blackeagleai.ui.screens

import android.graphics.Bitmap
import androidx.core.content.FileProvider
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import com.lorlavan.blackeagleai.ui.state.ExportType
import com.lorlavan.blackeagleai.ui.state.PendingExportState
import com.lorlavan.blackeagleai.ui.theme.AppTheme
import com.lorlavan.blackeagleai.ui.viewmodel.ChatViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chat destination: the message panel and input built from ChatViewModel's state, the attachment
 * pickers, the confirmation of a pending export and the save of an export where the user picks.
 */
@Composable
fun ChatScreen(padding: PaddingValues, chatVm: ChatViewModel) {
    val state by chatVm.state.collectAsState()
    val context = LocalContext.current
    val palette = AppTheme.colors
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Both autoScroll flags are handed to the scroll collectors and to the panel, so each of them
    // sees the same values.
    val autoScroll = remember { mutableStateOf(true) }
    val autoScrollSuspended = remember { mutableStateOf(false) }
    val addMenuExpanded = remember { mutableStateOf(false) }
    // The export whose file the user is picking; read when the picker returns.
    var exportToSave by remember { mutableStateOf<PendingExportState?>(null) }

    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) chatVm.setUploadedFile(uri)
    }
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) chatVm.setUploadedFile(uri)
    }
    // The preview photo is kept as a JPEG in the cache and attached like a picked file.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
        if (bitmap != null) {
            // The timestamp gives each capture its own file name in the cache.
            val file = File(context.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
            // JPEG quality is 90 of 100; use closes the stream even when compress throws.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // The authority must match a declared FileProvider, package name plus .fileprovider,
            // or getUriForFile throws.
            chatVm.setUploadedFile(FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file))
        }
    }
    // The pending export is read and cleared first, so a cancelled picker with a null uri also
    // drops it and a later save cannot reuse it.
    val onFileCreated: (Uri?) -> Unit = { uri ->
        val export = exportToSave
        exportToSave = null
        if (uri != null && export != null) {
            // Main, so the toast below is shown from the UI thread after the write on IO.
            scope.launch(Dispatchers.Main) {
                // Any failure, including the error thrown for a null stream from openOutputStream,
                // gives isSuccess false and the failure toast.
                val saved = runCatching {
                    withContext(Dispatchers.IO) {
                        context.contentResolver.openOutputStream(uri)?.use { stream ->
                            ExportFileWriter.write(export.type, export.title, export.content, stream)
                        } ?: error("No output stream")
                    }
                }.isSuccess
                Toast.makeText(context, if (saved) "Export saved." else "Export failed.", Toast.LENGTH_SHORT).show()
            }
        }
    }
    // All three savers share onFileCreated; the MIME type only sets the document type that the
    // system picker creates.
    val markdownSaver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/markdown"), onFileCreated)
    val pdfSaver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf"), onFileCreated)
    val docxSaver = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        onFileCreated
    )
    // Notion goes straight to the view model. File types first remember the export, because the
    // picker callback receives only a Uri.
    val saveExport: (ExportType, String, String) -> Unit = { type, title, content ->
        if (type == ExportType.Notion) {
            chatVm.exportToNotion(title, content)
        } else {
            exportToSave = PendingExportState(type, title, content)
            // Markdown, and any other type that is not Notion, falls to the markdown saver.
            val saver = when (type) {
                ExportType.Pdf -> pdfSaver
                ExportType.Docx -> docxSaver
                else -> markdownSaver
            }
            // The suggested name comes from ExportFileWriter.fileName, the same name the dialog
            // shows.
            saver.launch(ExportFileWriter.fileName(type, title))
        }
    }
    // Unlike saveExport, a file-type request here goes to exportViaTool and not to a picker.
    val onExportRequest: (ExportType, String, String) -> Unit = { type, title, content ->
        if (type == ExportType.Notion) chatVm.exportToNotion(title, content) else chatVm.exportViaTool(type, title, content)
    }

    // Tool messages are shown only when they carry an export; empty assistant placeholders are
    // left to the spinner.
    val displayMessages = state.messages.filter { msg ->
        when (msg.role) {
            "user" -> true
            "assistant" -> msg.content.isNotBlank()
            "tool" -> msg.meta?.exportContent != null
            else -> false
        }
    }
    // A plan with status running counts as busy even when nothing is streaming; busy also locks
    // the input.
    val isBusy = state.isStreaming || state.isPlanning || state.plan?.status == "running"
    val showStatus = isBusy || state.runningTools.isNotEmpty()
    // Index of the last list row. With 3 messages it is 2, or 3 when the status row follows them;
    // with no messages and no status it is -1.
    val tailIndex = displayMessages.size - 1 + if (showStatus) 1 else 0
    // The last message's text is an effect key, so streamed growth of that same message re-runs
    // the scroll.
    val tail = displayMessages.lastOrNull()?.content.orEmpty()

    // flowOf emits one value, so each run hands the collector a single tail and then ends.
    LaunchedEffect(displayMessages.size, tail, showStatus) {
        flowOf(tail).collect(TailScrollCollector(autoScroll, displayMessages, tailIndex, listState))
    }
    // Keyed only on the view model, so this starts once; snapshotFlow then keeps reporting changes
    // to isStreaming.
    LaunchedEffect(chatVm) {
        snapshotFlow { state.isStreaming }.collect(AutoScrollCollector(autoScrollSuspended, autoScroll))
    }
    // Each new message shows once; clearToast resets it, so the same text can show again later.
    LaunchedEffect(state.toastMessage) {
        val message = state.toastMessage ?: return@LaunchedEffect
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        chatVm.clearToast()
    }

    val content = ChatPanelColumnContent(
        plan = state.plan,
        palette = palette,
        displayMessages = displayMessages,
        isStreaming = state.isStreaming,
        keyboardController = LocalSoftwareKeyboardController.current,
        listState = listState,
        onExportRequest = onExportRequest,
        onSaveExport = saveExport,
        onInputChange = chatVm::updateInput,
        showStatus = showStatus,
        isPlanning = state.isPlanning,
        statusTasks = state.statusTasks,
        runningTools = state.runningTools,
        onPlanConfirm = chatVm::confirmPlan,
        onPlanCancel = chatVm::cancelPlan,
        autoScroll = autoScroll,
        autoScrollSuspended = autoScrollSuspended,
        inputLocked = isBusy,
        uploadedFile = state.uploadedFile,
        onClearFile = chatVm::clearUploadedFile,
        error = state.error,
        input = state.input,
        isBusy = isBusy,
        onStop = chatVm::stopStreaming,
        onSend = chatVm::sendMessage,
        onToggleAutoPlan = chatVm::toggleAutoPlan,
        autoPlanEnabled = state.autoPlanEnabled,
        addMenuExpanded = addMenuExpanded,
        filePicker = filePicker,
        photoPicker = photoPicker,
        cameraLauncher = cameraLauncher,
    )
    Column(Modifier.fillMaxSize().padding(padding).background(palette.chatWindow)) {
        // content takes the Column's scope as its receiver and is invoked here inside it.
        content(this)
    }

    // An export prepared by a tool waits here until the user saves it or drops it.
    state.pendingExport?.let { pending ->
        AlertDialog(
            onDismissRequest = chatVm::clearPendingExport,
            confirmButton = {
                TextButton(onClick = {
                    chatVm.clearPendingExport()
                    saveExport(pending.type, pending.title, pending.content)
                }) { Text(if (pending.type == ExportType.Notion) "Export" else "Save") }
            },
            dismissButton = { TextButton(onClick = chatVm::clearPendingExport) { Text("Cancel") } },
            title = { Text("Export ready") },
            text = {
                Text(
                    if (pending.type == ExportType.Notion) "Export \"${pending.title}\" to Notion?"
                    else "Save \"${ExportFileWriter.fileName(pending.type, pending.title)}\"?"
                )
            }
        )
    }
}
