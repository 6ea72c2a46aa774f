/*
 * Collects Unit signals, reloading the view model's models once for each emitted value.
 */
package com.lorlavan.blackeagleai.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class LoadModelsCollector(private val viewModel: ChatViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.loadModels()
    }
}
