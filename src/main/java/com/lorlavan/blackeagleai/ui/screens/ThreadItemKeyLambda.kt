/*
 * Adapts a per-thread key function into an index-based one, reading the thread from items.
 */
package com.lorlavan.blackeagleai.ui.screens

import com.lorlavan.blackeagleai.data.model.UiThread

class ThreadItemKeyLambda(
    private val key: (UiThread) -> Any,
    private val items: List<UiThread>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
