/*
 * Renders the settings screen from the state flow of a SettingsViewModel and sends every edit back
 * to that view model, so the composables keep only small local UI flags. The top section reads a
 * password and uses it for exporting or importing a config document chosen through the system
 * document picker. A tab row then switches between five panels. The LLM panel edits a model draft
 * held in SettingsUiState and manages the model registry. The other four panels take AgentSettings
 * plus onChange and onSave callbacks: each keystroke pushes a changed copy up, the new state flows
 * back down, and the screen recomposes.
 */
package com.lorlavan.blackeagleai.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorlavan.blackeagleai.data.model.AgentSettings
import com.lorlavan.blackeagleai.ui.state.SettingsUiState
import com.lorlavan.blackeagleai.ui.viewmodel.SettingsViewModel

private const val MASKED_API_KEY = "********"

@Composable
fun SettingsScreen(padding: PaddingValues) {
    // viewModel() scopes the instance to the nearest ViewModelStoreOwner, so the same view model,
    // with its draft fields and status text, survives recomposition and configuration changes.
    val vm: SettingsViewModel = viewModel()
    // Each emission of vm.state triggers recomposition, so every field below always shows the view
    // model's current value rather than a local copy.
    val state by vm.state.collectAsState()
    // Only 0 to 4 are set by the tabs. Any other value falls through to the Search tab in the
    // when below.
    var selectedTab by remember { mutableIntStateOf(0) }
    val context = LocalContext.current
    // CreateDocument lets the user pick where a new JSON file goes. The result callback receives
    // null if the picker is cancelled, and then nothing happens. Otherwise exportConfig is given
    // the current password and a writer callback. Whatever content it hands back is written to the
    // chosen URI as UTF-8, and use closes the stream. If openOutputStream returns null, nothing is
    // written.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        vm.exportConfig(state.configPassword) { content ->
            context.contentResolver.openOutputStream(uri)?.use { stream ->
                stream.write(content.toByteArray(Charsets.UTF_8))
            }
        }
    }
    // OpenDocument accepts any of the listed MIME types, and the last one admits every file. The
    // whole file is read as text. A null stream or a cancelled pick yields an empty string through
    // orEmpty or the early return. Blank content never reaches importConfig, so an empty file
    // produces no status or error.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        val content = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { reader ->
            reader.readText()
        }.orEmpty()
        if (content.isNotBlank()) vm.importConfig(content, state.configPassword)
    }

    // The scaffold's padding is applied first, then a further 16dp inset inside it.
    Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { Text("配置导入 / 导出", style = MaterialTheme.typography.titleMedium) }
            item {
                // The password lives in view-model state through updateField, so the export and
                // import callbacks both read the value typed here.
                OutlinedTextField(value = state.configPassword, onValueChange = { password -> vm.updateField { it.copy(configPassword = password) } }, label = { Text("配置加密密码") }, visualTransformation = AsteriskVisualTransformation, modifier = Modifier.fillMaxWidth())
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                    // The string is only the file name suggested to the picker; the user can
                    // change it.
                    OutlinedButton(onClick = { exportLauncher.launch("config-export.json") }, modifier = Modifier.weight(1f)) { Text("导出配置") }
                    OutlinedButton(onClick = { importLauncher.launch(arrayOf("application/json", "text/plain", "*/*")) }, modifier = Modifier.weight(1f)) { Text("导入配置") }
                }
                // Status and error lines appear only when the view model has set them to non-blank
                // text.
                if (state.statusText.isNotBlank()) Text(state.statusText, color = MaterialTheme.colorScheme.secondary)
                if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error)
            }
            item {
                Text("本机配置", style = MaterialTheme.typography.titleMedium)
                TabRow(selectedTabIndex = selectedTab) {
                    Tab(selected = selectedTab == 0, onClick = { selectedTab = 0 }, text = { Text("LLM") })
                    Tab(selected = selectedTab == 1, onClick = { selectedTab = 1 }, text = { Text("Notion") })
                    Tab(selected = selectedTab == 2, onClick = { selectedTab = 2 }, text = { Text("Search") })
                    Tab(selected = selectedTab == 3, onClick = { selectedTab = 3 }, text = { Text("System") })
                    Tab(selected = selectedTab == 4, onClick = { selectedTab = 4 }, text = { Text("Device") })
                }
            }
            item {
                when (selectedTab) {
                    // The LLM tab gets the whole state and the view model, because it edits draft
                    // fields of SettingsUiState rather than AgentSettings.
                    0 -> LlmTab(state, vm)
                    // Edits on the other tabs go through updateSettings as the user types. They
                    // are persisted only when that tab's "Save settings" button calls
                    // saveSettings.
                    1 -> NotionTab(state.settings, { vm.updateSettings(it) }, vm::saveSettings)
                    3 -> SystemTab(state.settings, { vm.updateSettings(it) }, vm::saveSettings)
                    4 -> DeviceTab(state.settings, { vm.updateSettings(it) }, vm::saveSettings)
                    else -> SearchTab(state.settings, { vm.updateSettings(it) }, vm::saveSettings)
                }
            }
        }
    }
}

/**
 * Edits one model draft held entirely in SettingsUiState, with every field including the context
 * window kept as a string. A null editingModelId means the form adds a new model; otherwise it
 * edits that one, and the same addModel call serves both cases. Deletion takes two steps: a Delete
 * button stages the model, and a confirmation dialog performs it.
 */
@Composable
fun LlmTab(state: SettingsUiState, vm: SettingsViewModel) {
    // Staged deletion. A non-null id opens the dialog below, and the name is used only for its
    // text. Both are always set and cleared together.
    var pendingDeleteId by remember { mutableStateOf<String?>(null) }
    var pendingDeleteName by remember { mutableStateOf<String?>(null) }
    // Open flags for the two dropdown menus, one per read-only selector field.
    var modelTypeExpanded by remember { mutableStateOf(false) }
    var apiTypeExpanded by remember { mutableStateOf(false) }
    // Fixed choices offered by the menus. Their fields are read-only with an empty onValueChange,
    // so the shown text changes only through these menu items or through the view model.
    val modelTypes = remember { listOf("chat", "vision", "document", "image") }
    val apiTypes = remember { listOf("openai", "azure", "openrouter") }
    // Recomputed on every recomposition from state, so the masking below follows whichever model
    // is loaded.
    val isEditingExisting = state.editingModelId != null
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(if (state.editingModelId == null) "Add Model" else "Edit Model", style = MaterialTheme.typography.titleMedium)
        Box {
            // The trailing icon and the field's clickable modifier both only set the flag; picking
            // an item writes the value and closes the menu.
            OutlinedTextField(value = state.modelType, onValueChange = {}, readOnly = true, label = { Text("Model type") }, trailingIcon = { IconButton(onClick = { modelTypeExpanded = true }) { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) } }, modifier = Modifier.fillMaxWidth().clickable { modelTypeExpanded = true })
            DropdownMenu(expanded = modelTypeExpanded, onDismissRequest = { modelTypeExpanded = false }) {
                modelTypes.forEach { type ->
                    DropdownMenuItem(text = { Text(type) }, onClick = { vm.updateField { it.copy(modelType = type) }; modelTypeExpanded = false })
                }
            }
        }
        OutlinedTextField(value = state.modelName, onValueChange = { value -> vm.updateField { current -> current.copy(modelName = value) } }, label = { Text("Display name") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = state.modelId, onValueChange = { value -> vm.updateField { current -> current.copy(modelId = value) } }, label = { Text("Model id / deployment name") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = state.modelEndpoint, onValueChange = { value -> vm.updateField { current -> current.copy(modelEndpoint = value) } }, label = { Text("API endpoint") }, modifier = Modifier.fillMaxWidth())
        Box {
            OutlinedTextField(value = state.modelApiType, onValueChange = {}, readOnly = true, label = { Text("API type") }, trailingIcon = { IconButton(onClick = { apiTypeExpanded = true }) { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) } }, modifier = Modifier.fillMaxWidth().clickable { apiTypeExpanded = true })
            DropdownMenu(expanded = apiTypeExpanded, onDismissRequest = { apiTypeExpanded = false }) {
                apiTypes.forEach { type ->
                    DropdownMenuItem(text = { Text(type) }, onClick = { vm.updateField { it.copy(modelApiType = type) }; apiTypeExpanded = false })
                }
            }
        }
        OutlinedTextField(value = state.modelApiVersion, onValueChange = { value -> vm.updateField { current -> current.copy(modelApiVersion = value) } }, label = { Text("API version") }, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The text is passed through unchanged; any conversion to a number happens outside
            // this composable.
            OutlinedTextField(value = state.modelContextWindow, onValueChange = { value -> vm.updateField { current -> current.copy(modelContextWindow = value) } }, label = { Text("Context window") }, modifier = Modifier.weight(1f))
            // A stored key of an existing model is shown masked
            OutlinedTextField(
                value = state.modelApiKey,
                onValueChange = { value -> vm.updateField { current -> current.copy(modelApiKey = value) } },
                label = { Text("API key") },
                modifier = Modifier.weight(1f),
                visualTransformation = if (isEditingExisting && state.modelApiKey.isNotBlank()) AsteriskVisualTransformation else VisualTransformation.None
            )
        }
        // The button is the same in both modes; only its label changes with editingModelId.
        Button(onClick = vm::addModel) { Text(if (state.editingModelId == null) "Save model" else "Update model") }
        Text("Model Registry", style = MaterialTheme.typography.titleMedium)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping a row passes that model's id to selectModelForEdit. The Delete button inside
            // the row only stages the model and does not call the view model.
            state.models.forEach { model ->
                Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth().clickable { vm.selectModelForEdit(model.config.id) }) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(model.config.name)
                        Text(model.config.model, style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = {
                        pendingDeleteId = model.config.id
                        pendingDeleteName = model.config.name
                    }) { Text("Delete") }
                }
            }
        }
    }
    // The dialog stays up while an id is staged. Confirm deletes that id and then clears both
    // values. Cancel and an outside dismiss clear them without deleting.
    if (pendingDeleteId != null) {
        AlertDialog(
            onDismissRequest = { pendingDeleteId = null; pendingDeleteName = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingDeleteId?.let(vm::deleteModel)
                    pendingDeleteId = null
                    pendingDeleteName = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { pendingDeleteId = null; pendingDeleteName = null }) { Text("Cancel") } },
            title = { Text("Delete model?") },
            text = { Text("Delete \"${pendingDeleteName.orEmpty()}\"?") }
        )
    }
}

/**
 * Stateless: every keystroke sends a copy of the settings with one field replaced to onChange, and
 * nothing is persisted until the Save button calls onSave.
 */
@Composable
fun NotionTab(settings: AgentSettings, onChange: (AgentSettings) -> Unit, onSave: () -> Unit) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(value = settings.notionToken, onValueChange = { onChange(settings.copy(notionToken = it)) }, label = { Text("Notion integration token") }, visualTransformation = AsteriskVisualTransformation, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = settings.notionParentPageId, onValueChange = { onChange(settings.copy(notionParentPageId = it)) }, label = { Text("Parent page id") }, modifier = Modifier.fillMaxWidth())
        Button(onClick = onSave) { Text("Save settings") }
    }
}

/**
 * Has a single field, for the Serper key. It follows the same copy-on-change and explicit-save
 * pattern as the Notion tab.
 */
@Composable
fun SearchTab(settings: AgentSettings, onChange: (AgentSettings) -> Unit, onSave: () -> Unit) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(value = settings.serperApiKey, onValueChange = { onChange(settings.copy(serperApiKey = it)) }, label = { Text("Serper API key") }, visualTransformation = AsteriskVisualTransformation, modifier = Modifier.fillMaxWidth())
        Button(onClick = onSave) { Text("Save settings") }
    }
}

/**
 * Shows the numbers as text and parses each keystroke. Input that does not parse keeps the
 * previous value, and because the field's value comes back from settings, the text reverts. For
 * example, if maxTokens is 512, typing "512x" or clearing the field to "" leaves 512 in place, so
 * the field cannot be left empty.
 */
@Composable
private fun SystemTab(settings: AgentSettings, onChange: (AgentSettings) -> Unit, onSave: () -> Unit) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(value = settings.maxTokens.toString(), onValueChange = { value -> onChange(settings.copy(maxTokens = value.toIntOrNull() ?: settings.maxTokens)) }, label = { Text("Max tokens") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = settings.temperature.toString(), onValueChange = { value -> onChange(settings.copy(temperature = value.toDoubleOrNull() ?: settings.temperature)) }, label = { Text("Temperature") }, modifier = Modifier.fillMaxWidth())
        Button(onClick = onSave) { Text("Save settings") }
    }
}

/**
 * Three free-text device fields, each copied into AgentSettings as typed and persisted only by
 * onSave.
 */
@Composable
private fun DeviceTab(settings: AgentSettings, onChange: (AgentSettings) -> Unit, onSave: () -> Unit) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(value = settings.deviceId, onValueChange = { onChange(settings.copy(deviceId = it)) }, label = { Text("Device id") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = settings.deviceToken, onValueChange = { onChange(settings.copy(deviceToken = it)) }, label = { Text("Device token") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = settings.deviceType, onValueChange = { onChange(settings.copy(deviceType = it)) }, label = { Text("Device type") }, modifier = Modifier.fillMaxWidth())
        Button(onClick = onSave) { Text("Save settings") }
    }
}
