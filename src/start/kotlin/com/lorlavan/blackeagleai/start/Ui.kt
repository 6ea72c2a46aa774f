// The start's hands and eyes on the running app under Robolectric: reads the Compose semantics of
// every window (the activity, dialogs, menus), sets text and clicks as a user would, lets the main
// looper run, and draws the activity into a PNG.
package com.lorlavan.blackeagleai.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class Ui(val activity: Activity) {
    /** Lets the main looper (and Compose's frames) run for [ms] of its clock while background work goes on. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun settle(ms: Long = 300) {
        // ms/16 steps, at least one, e.g. 300 ms gives 18 steps and 100 ms gives 6.
        repeat((ms / 16).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // Robolectric runs no view traversal for Compose; lay out what changed, as Compose's test rule does
            windows().flatMap { composeRoots(it) }.filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
            // A real 4 ms pause per step lets background threads make progress while the looper
            // clock advances.
            Thread.sleep(4)
        }
    }

    /**
     * The timeout is wall-clock time, not the looper's clock.
     */
    fun waitUntil(what: String, timeoutMs: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            settle(100)
        }
        // One more settle after done(), so the screen catches up with the state that ended the
        // wait.
        settle(100)
    }

    private fun windows(): List<View> {
        // WindowManagerGlobal.mViews holds the root view of every added window, including dialogs
        // and menus.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        // toList() copies, so windows opening or closing during iteration do not affect it.
        return ReflectionHelpers.getField<List<View>>(global, "mViews").toList()
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The merged semantics nodes on screen, in tree order, the topmost window last. */
    fun nodes(): List<SemanticsNode> = windows().flatMap { window ->
        composeRoots(window).flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
            .filter { val b = it.boundsInWindow; b.width > 0 && b.height > 0 && b.right > 0 && b.bottom > 0 && b.left < window.width && b.top < window.height }
    }

    /**
     * Pre-order: a node comes before its children.
     */
    private fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }

    /**
     * Example: a send icon gives "[Send]", and a field showing hi gives «hi».
     */
    fun label(node: SemanticsNode): String = listOfNotNull(
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" },
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "«$it»" },
    ).joinToString(" ")

    fun texts(): List<String> = nodes().map { label(it) }.filter { it.isNotBlank() }

    private fun find(what: String, action: (SemanticsNode) -> Boolean): SemanticsNode =
        nodes().lastOrNull { action(it) && label(it).contains(what) } ?: error("No \"$what\" on screen: ${texts()}")

    fun click(what: String) {
        // The OnClick action is invoked directly, without a touch event.
        find(what) { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types into the text field labelled or showing [what] ("" = the only/first text field). */
    fun type(what: String, text: String) {
        // SetText replaces the field's whole content.
        find(what) { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    fun screenshot(file: File) {
        // Only the activity's window is drawn. Dialogs and menus in other windows are not in the
        // image.
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.path} (${bitmap.width}x${bitmap.height})")
    }
}
