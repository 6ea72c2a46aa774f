/*
 * Masks input by showing one asterisk per character; because the lengths match, identity offset
 * mapping keeps cursor and selection positions valid.
 */
package com.lorlavan.blackeagleai.ui.screens

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

object AsteriskVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val masked = "*".repeat(text.text.length)
        return TransformedText(AnnotatedString(masked), OffsetMapping.Identity)
    }
}
