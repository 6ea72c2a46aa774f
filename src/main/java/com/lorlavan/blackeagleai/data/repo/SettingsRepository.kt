/*
 * Keeps a single AgentSettings object as JSON in one row of the settings table, under a fixed key,
 * read and written through SettingDao. Reads never fail.
 */
package com.lorlavan.blackeagleai.data.repo

import com.lorlavan.blackeagleai.data.db.dao.SettingDao
import com.lorlavan.blackeagleai.data.db.entities.SettingEntity
import com.lorlavan.blackeagleai.data.model.AgentSettings
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SettingsRepository(
    private val settingDao: SettingDao,
    private val json: Json = Json { ignoreUnknownKeys = true }
) {
    companion object {
        private const val KEY = "agent_settings"
    }

    suspend fun getSettings(): AgentSettings {
        // Both a missing row and JSON that will not decode give a default AgentSettings, so
        // callers always get usable settings.
        val e = settingDao.getSetting(KEY) ?: return AgentSettings()
        return try {
            json.decodeFromString(e.valueJson)
        } catch (_: Exception) {
            AgentSettings()
        }
    }

    // Upsert on the fixed key replaces the whole stored object on each call.
    suspend fun updateSettings(settings: AgentSettings) {
        settingDao.upsertSetting(SettingEntity(KEY, json.encodeToString(settings)))
    }
}
