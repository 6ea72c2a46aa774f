/*
 * Drives the device binding screen. It holds a DeviceUiState in a StateFlow that the UI observes,
 * and changes that state only through _state.update. On creation it copies the stored device id,
 * token and resolved server base into the state. bindDevice and unbindDevice each launch a
 * coroutine in viewModelScope that reads the saved AgentSettings, validates inputs and calls
 * DeviceApiClient on Dispatchers.IO. On success they write the new id and token back through
 * SettingsRepository before updating the state. Every outcome, success or failure, reaches the UI
 * as a text message in the state.
 */
package com.lorlavan.blackeagleai.ui.viewmodel

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorlavan.blackeagleai.data.config.ServerConfigLoader
import com.lorlavan.blackeagleai.data.db.DatabaseProvider
import com.lorlavan.blackeagleai.data.model.AgentSettings
import com.lorlavan.blackeagleai.data.network.DeviceApiClient
import com.lorlavan.blackeagleai.data.network.DeviceBindRequest
import com.lorlavan.blackeagleai.data.network.HttpClientProvider
import com.lorlavan.blackeagleai.data.repo.SettingsRepository
import com.lorlavan.blackeagleai.ui.state.DeviceUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class DeviceViewModel(app: Application) : AndroidViewModel(app) {
    private val database = DatabaseProvider.get(app)
    private val settingsRepo = SettingsRepository(database.settingDao())
    private val apiClient = DeviceApiClient(HttpClientProvider.create())
    private val serverConfig = ServerConfigLoader.load(app)

    /**
     * Private mutable flow, which state exposes as a read-only StateFlow so only this class can
     * change it.
     */
    private val _state = MutableStateFlow(DeviceUiState())
    val state: StateFlow<DeviceUiState> = _state

    init {
        loadSettings()
    }

    fun updateBindCode(value: String) {
        // Only stores the typed text; bindDevice trims and validates it later.
        _state.update { it.copy(bindCode = value) }
    }

    fun bindDevice() {
        viewModelScope.launch {
            try {
                val settings = settingsRepo.getSettings()
                val base = resolveServerBase(settings)
                // The server base is checked before the bind code, so when both are missing the
                // user sees the server message.
                if (base.isBlank()) {
                    _state.update { it.copy(message = "Server base not configured.") }
                    return@launch
                }
                // Read from the current state when the coroutine runs and then trimmed, so " 1234
                // " is sent as "1234" and all-space input counts as missing.
                val bindCode = _state.value.bindCode.trim()
                if (bindCode.isBlank()) {
                    _state.update { it.copy(message = "Bind code required.") }
                    return@launch
                }
                // A blank stored device type falls back to android.
                val deviceType = settings.deviceType.ifBlank { "android" }
                val deviceName = buildDeviceName()
                val response = withContext(Dispatchers.IO) {
                    apiClient.bind(
                        base,
                        DeviceBindRequest(
                            code = bindCode,
                            deviceType = deviceType,
                            deviceName = deviceName,
                            deviceMeta = mapOf("model" to Build.MODEL)
                        )
                    )
                }
                // On a rejected bind nothing is saved, and the entered code stays in the state so
                // the user can retry.
                if (!response.ok) {
                    _state.update { it.copy(message = "Bind failed.") }
                    return@launch
                }
                // The heartbeat result only picks the final message; the binding is saved whether
                // the heartbeat succeeds or not.
                val heartbeatOk = withContext(Dispatchers.IO) {
                    apiClient.heartbeat(base, response.deviceId, response.deviceToken)
                }
                // Copies the settings read at the start, so only the id and token fields change.
                val updated = settings.copy(deviceId = response.deviceId, deviceToken = response.deviceToken)
                settingsRepo.updateSettings(updated)
                _state.update {
                    it.copy(
                        deviceId = response.deviceId,
                        deviceToken = response.deviceToken,
                        serverBase = base,
                        bindCode = "",
                        message = if (heartbeatOk) "Device bound. Heartbeat sent." else "Device bound. Heartbeat failed."
                    )
                }
            } catch (e: Exception) {
                // Any exception from the repository or the network ends up here; a null exception
                // message is shown as unknown.
                _state.update { it.copy(message = "Bind error: ${e.message ?: "unknown"}") }
            }
        }
    }

    fun unbindDevice() {
        viewModelScope.launch {
            try {
                val settings = settingsRepo.getSettings()
                val base = resolveServerBase(settings)
                val deviceId = settings.deviceId
                val deviceToken = settings.deviceToken
                // The unbind call needs both id and token, so either one being blank is treated as
                // not bound. This check comes before the server base check.
                if (deviceId.isBlank() || deviceToken.isBlank()) {
                    _state.update { it.copy(message = "No device bound.") }
                    return@launch
                }
                if (base.isBlank()) {
                    _state.update { it.copy(message = "Server base not configured.") }
                    return@launch
                }
                val response = withContext(Dispatchers.IO) {
                    apiClient.unbind(base, deviceId, deviceToken)
                }
                if (!response.ok) {
                    _state.update { it.copy(message = "Unbind failed.") }
                    return@launch
                }
                // Stored credentials are cleared only after the server confirms the unbind; on
                // failure or an exception they stay as they were.
                val updated = settings.copy(deviceId = "", deviceToken = "")
                settingsRepo.updateSettings(updated)
                _state.update {
                    it.copy(
                        deviceId = "",
                        deviceToken = "",
                        serverBase = base,
                        bindCode = "",
                        message = "Device unbound."
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(message = "Unbind error: ${e.message ?: "unknown"}") }
            }
        }
    }

    private fun loadSettings() {
        viewModelScope.launch {
            // Runs once from init. It fills id, token and server base but leaves bindCode and
            // message at their defaults.
            val settings = settingsRepo.getSettings()
            _state.update {
                it.copy(
                    deviceId = settings.deviceId,
                    deviceToken = settings.deviceToken,
                    serverBase = resolveServerBase(settings)
                )
            }
        }
    }

    // Uses the default environment, else the first configured one, else empty.
    private fun resolveServerBase(settings: AgentSettings): String {
        // For example, if defaultEnv names no key in envs, the map's first value in iteration
        // order is used. If envs is empty, the result is blank, which bindDevice and unbindDevice
        // reject.
        return serverConfig.envs[serverConfig.defaultEnv]
            ?: serverConfig.envs.values.firstOrNull()
            ?: ""
    }

    private fun buildDeviceName(): String {
        val maker = Build.MANUFACTURER
        val model = Build.MODEL
        // Blank parts are dropped before joining. Maker Acme and model X1 give "Acme X1", a blank
        // maker gives "X1", and both blank give "Android".
        return listOf(maker, model).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Android" }
    }
}
