/*
 * Drives SettingsViewModel in a Robolectric app against the app's own repositories, waiting with
 * await until its state or status text changes. Model API keys live in SecureStore under
 * "model:<id>", so these tests read them there to check that editing, deleting and importing keep
 * them in step with the model rows. One test round-trips an encrypted config export through a wipe
 * and an import. Another checks the import's failure messages and its merging of the legacy nested
 * settings layout. The last calls ModelRepository directly to check how model types are mapped on
 * import and export.
 */
package com.lorlavan.blackeagleai

import com.lorlavan.blackeagleai.data.export.ModelConfigExport
import com.lorlavan.blackeagleai.data.model.AgentSettings
import com.lorlavan.blackeagleai.data.security.SecureStore
import com.lorlavan.blackeagleai.stubs.AndroidKeyStoreStub
import com.lorlavan.blackeagleai.ui.viewmodel.SettingsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings and config export/import through SettingsViewModel, and the rules of import and model export. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    @get:Rule val appRule = AppRule()

    companion object {
        // SecureStore's encrypted storage needs an "AndroidKeyStore" provider, so this runs once
        // per class before any app or view model is created.
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStub.install()
    }

    /**
     * ifBlank turns an empty deviceId into null, so await keeps polling until the view model's
     * first settings load has filled it in.
     */
    private fun settingsVm() = SettingsViewModel(app).also { await<String>("settings loaded") { it.state.value.settings.deviceId.ifBlank { null } } }

    /**
     * Matches statusText exactly, so a leftover message from an earlier step with different text
     * never satisfies it.
     */
    private fun SettingsViewModel.status(expected: String) = await("status $expected") { state.value.statusText == expected }

    private fun SettingsViewModel.addModel(name: String, key: String) {
        // Fills every field the add form needs in one copy; the endpoint is a loopback address
        // that the tests only store.
        updateField { it.copy(modelName = name, modelId = "gpt-4o", modelEndpoint = "http://127.0.0.1:9/v1", modelApiKey = key) }
        addModel()
        status("Model saved.")
    }

    @Test
    fun modelsAreAddedEditedWithMaskedKeyAndDeletedWithTheirKeysAndSettingsSave() {
        val vm = settingsVm()
        vm.addModel("Main", "sk-one")
        // single() also asserts that exactly one model row exists.
        val id = vm.state.value.models.single().config.id
        assertEquals("sk-one", SecureStore(app).get("model:$id"))

        vm.selectModelForEdit(id)
        await("editing") { vm.state.value.editingModelId == id }
        // Editing shows a fixed mask instead of the stored key; saving with the mask untouched
        // leaves the key in SecureStore unchanged, as the assertion after the rename checks.
        assertEquals("********", vm.state.value.modelApiKey)
        vm.updateField { it.copy(modelName = "Renamed") }
        vm.addModel()
        vm.status("Model updated.")
        assertEquals("Renamed", vm.state.value.models.single().config.name)
        assertEquals("sk-one", SecureStore(app).get("model:$id"))

        vm.deleteModel(id)
        await("deleted") { vm.state.value.models.isEmpty() }
        // Deleting a model also removes its key entry from SecureStore.
        assertNull(SecureStore(app).get("model:$id"))

        vm.updateSettings(vm.state.value.settings.copy(notionToken = "nt", serperApiKey = "sk", temperature = 0.2))
        vm.saveSettings()
        vm.status("Settings saved.")
        val saved = runBlocking { settingsRepo.getSettings() }
        // Temperature is compared as a string, so 0.2 needs no delta.
        assertEquals(listOf("nt", "sk", "0.2"), listOf(saved.notionToken, saved.serperApiKey, saved.temperature.toString()))
    }

    @Test
    fun configExportIsEncryptedAndImportsBackModelsKeysAndSettings() {
        val vm = settingsVm()
        vm.addModel("Main", "sk-secret")
        vm.updateSettings(vm.state.value.settings.copy(notionToken = "notion-secret"))
        var file: String? = null
        vm.exportConfig("pass word") { file = it }
        val exported = await("export") { file }
        // The "encrypted" flag is set, and neither "sk-secret" nor "notion-secret" appears
        // anywhere in the exported text.
        assertTrue(exported.contains("\"encrypted\":true"))
        assertFalse(exported.contains("secret"))

        // Removes every model and resets settings, so each value asserted below can only come from
        // the import.
        runBlocking {
            modelRepo.listModels().forEach { modelRepo.deleteModel(it.config.id) }
            settingsRepo.updateSettings(AgentSettings())
        }
        vm.importConfig(exported, "pass word")
        vm.status("Import done: 1 models.")
        val model = runBlocking { modelRepo.listModels() }.single()
        assertEquals("Main", model.config.name)
        assertEquals("sk-secret", runBlocking { modelRepo.getApiKey(model.config.id) })
        assertEquals("notion-secret", runBlocking { settingsRepo.getSettings() }.notionToken)
    }

    @Test
    fun importRejectsWrongOrBlankPasswordAndBrokenFilesAndMergesLegacySettings() {
        val vm = settingsVm()
        var file: String? = null
        vm.exportConfig("right") { file = it }
        val exported = await("export") { file }
        // Two cases expect the same "invalid file" text, so statusText is reset after each one;
        // otherwise the second wait would match the stale status.
        for ((raw, password, status) in listOf(
            Triple(exported, "wrong", "Import failed: decrypt error."),
            Triple(exported, " ", "Import failed: password required."),
            Triple("{\"encrypted\":tr", "right", "Import failed: invalid file."),
            Triple("{\"exportedAt\":\"x\"}", "", "Import failed: invalid file."),
        )) {
            vm.importConfig(raw, password)
            vm.status(status)
            vm.updateField { it.copy(statusText = "") }
        }
        // Legacy layout with nested notionConfig and deviceConfig; the import flattens them into
        // notionToken, notionParentPageId, deviceId and deviceType. An empty password is accepted
        // because the file has no encrypted flag. The blank deviceId replaces the stored one.
        val legacy = """{"exportedAt":"2024-01-01T00:00:00Z","configs":[],"settings":{"serperApiKey":"new-serper",
            "notionConfig":{"token":"legacy-notion","parentPageId":"legacy-parent"},"deviceConfig":{"deviceId":"","deviceType":"tablet"}}}"""
        vm.importConfig(legacy, "")
        vm.status("Import done: 0 models.")
        val merged = runBlocking { settingsRepo.getSettings() }
        assertEquals(
            listOf("new-serper", "legacy-notion", "legacy-parent", "", "tablet"),
            listOf(merged.serperApiKey, merged.notionToken, merged.notionParentPageId, merged.deviceId, merged.deviceType)
        )
    }

    @Test
    fun modelRepositoryMapsSeedTypesAndExportsOnlyModelsWithKeyEndpointAndModel(): Unit = runBlocking {
        // Import types map case-insensitively ("Vision" becomes "vision"), and an unknown seed
        // falls back to "chat".
        val seeds = mapOf("talk" to "chat", "Vision" to "vision", "doc" to "document", "imagegen" to "image", "other" to "chat")
        for ((seed, type) in seeds) {
            val id = modelRepo.upsertFromExport(ModelConfigExport("", "m-$seed", "k", "http://127.0.0.1:9/v1", "m-$seed", seed))!!
            assertEquals(type, modelRepo.getModelSummary(id)!!.config.type)
        }
        // An entry with an empty key yields null and stores nothing.
        assertNull(modelRepo.upsertFromExport(ModelConfigExport("", "nokey", "", "http://127.0.0.1:9/v1", "m", "talk")))
        addModel(endpoint = "http://127.0.0.1:9/v1", name = "keyless", key = "")

        val exported = modelRepo.listExportConfigs().associate { it.name to it.llmType }
        // The keyless model is left out of the export, and stored types map back to export names:
        // "chat" becomes "talk", so "other" comes back as "talk".
        assertEquals(mapOf("m-talk" to "talk", "m-Vision" to "vision", "m-doc" to "document", "m-imagegen" to "imagegen", "m-other" to "talk"), exported)
    }
}
