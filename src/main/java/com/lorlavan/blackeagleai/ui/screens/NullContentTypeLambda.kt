/*
 * A content-type function that returns null for every item.
 */
package com.lorlavan.blackeagleai.ui.screens

object NullContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
