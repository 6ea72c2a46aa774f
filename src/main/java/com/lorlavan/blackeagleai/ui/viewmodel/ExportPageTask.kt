/*
 * Packages one page export as a suspending function of a coroutine scope; invoking it ignores the
 * scope and returns the Boolean that the view model's Notion client reports for this page.
 */
package com.lorlavan.blackeagleai.ui.viewmodel

import com.lorlavan.blackeagleai.data.model.AgentSettings
import kotlinx.coroutines.CoroutineScope

internal class ExportPageTask(
    private val viewModel: ChatViewModel,
    private val settings: AgentSettings,
    private val parentId: String,
    private val title: String,
    private val content: String,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        viewModel.notionClient.exportPage(settings.notionToken, parentId, title, content)
}
