/*
 * Renders a scrollable device-binding panel driven by DeviceViewModel's state flow. The panel
 * shows a bind form (a code field plus a button) or a single unbind button, depending on whether a
 * device id and token are both present. Typing and taps are passed straight to view-model methods.
 * The screen keeps no state of its own beyond the scroll position. A status message and the device
 * id appear under either layout.
 */
package com.lorlavan.blackeagleai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.lorlavan.blackeagleai.ui.viewmodel.DeviceViewModel

@Composable
fun DevicesScreen(padding: PaddingValues) {
    // viewModel() returns the instance scoped to the current owner, so recomposition does not
    // reset binding state.
    val vm: DeviceViewModel = viewModel()
    // Each new state emission triggers recomposition of this screen.
    val state by vm.state.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text = "Device Control", style = MaterialTheme.typography.headlineSmall)

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both values must be non-blank, so an id with an empty token still shows the bind
                // form.
                val boundLayout = state.deviceId.isNotBlank() && state.deviceToken.isNotBlank()

                if (boundLayout) {
                    Button(
                        onClick = { vm.unbindDevice() },
                    ) {
                        Text("Unbind Device")
                    }
                } else {
                    Text(text = "Bind with a code from WebApp.")

                    OutlinedTextField(
                        value = state.bindCode,
                        onValueChange = { vm.updateBindCode(it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Bind Code") },
                    )

                    Button(onClick = { vm.bindDevice() }) {
                        Text("Bind Device")
                    }
                }

                if (state.message != null) {
                    // Because state is a delegated local, the null check above does not smart-cast
                    // message, so a fallback is needed.
                    Text(text = state.message ?: "")
                }

                // A blank id, such as "" or "  ", is shown as "Device ID: -".
                Text(text = "Device ID: ${if (state.deviceId.isBlank()) "-" else state.deviceId}")
            }
        }
    }
}
