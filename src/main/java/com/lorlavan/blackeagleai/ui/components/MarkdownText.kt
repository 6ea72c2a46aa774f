/*
 * Shows a markdown string as styled, selectable text in Compose by hosting a platform TextView.
 * The input is normalized and cached per string, and a Markwon renderer with link detection is
 * cached per context. The view is built once, and its update block re-applies size, color, spacing
 * and the rendered markdown.
 */
package com.lorlavan.blackeagleai.ui.components

import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.widget.TextView
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.lorlavan.blackeagleai.ui.util.MarkdownNormalizer
import io.noties.markwon.Markwon
import io.noties.markwon.linkify.LinkifyPlugin

@Composable
fun MarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
    fontSize: Float = MaterialTheme.typography.bodyLarge.fontSize.value,
    letterSpacing: Float = 0f,
) {
    val context = LocalContext.current
    // Read from the theme on each composition, so the update block must set it again for the view
    // to follow theme changes.
    val textColor = MaterialTheme.colorScheme.onBackground.toArgb()

    // Normalize the markdown once per input before handing it to Markwon.
    val normalized = remember(markdown) { MarkdownNormalizer.normalize(markdown) }

    // Keyed on context so the plugin setup is not rebuilt on every recomposition.
    val markwon =
        remember(context) {
            Markwon
                .builder(context)
                .usePlugin(LinkifyPlugin.create())
                .build()
        }

    // The factory runs once per view, so values that can change are also set in the update block.
    AndroidView(
        factory = { ctx ->
            TextView(ctx).apply {
                setTextIsSelectable(true)
                setTextColor(textColor)
                // Without this movement method, links detected by LinkifyPlugin would be drawn but
                // would not respond to taps.
                movementMethod = LinkMovementMethod.getInstance()
            }
        },
        modifier = modifier,
        update = { textView ->
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
            textView.setTextColor(textColor)
            if (textView.letterSpacing != letterSpacing) {
                // Set on any change, so returning to 0f clears an earlier spacing.
                textView.letterSpacing = letterSpacing
            }
            markwon.setMarkdown(textView, normalized)
        },
    )
}
