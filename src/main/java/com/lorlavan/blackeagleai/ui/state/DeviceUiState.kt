package com.lorlavan.blackeagleai.ui.state

/**
 * Device binding form state. Empty strings mean a field is not filled in yet. A null message means
 * no status message is shown.
 */
data class DeviceUiState(
    val bindCode: String = "",
    val message: String? = null,
    val deviceId: String = "",
    val deviceToken: String = "",
    val serverBase: String = "",
)
