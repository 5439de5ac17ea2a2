package com.renralio.mob.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.renralio.mob.data.PairLink
import com.renralio.mob.viewmodel.AppState
import kotlin.coroutines.cancellation.CancellationException
import org.junit.Assert.fail
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/*
 * Reads and acts on the Compose screens of a Robolectric activity through their semantics, as an
 * accessibility service would: the texts and descriptions shown, clicks and text input.
 */

/** Every Compose root in the activity's windows, dialogs and popups included. */
fun roots(): List<ViewRootForTest> {
    fun walk(v: View): List<ViewRootForTest> =
        (if (v is ViewRootForTest) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { walk(v.getChildAt(it)) } else emptyList())
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
    return views.toList().flatMap(::walk)
}

fun nodes(): List<SemanticsNode> = roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

/** What a node says: its texts, editable text and content descriptions. */
fun SemanticsNode.words(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/** Every word on screen, for assertions and failure messages. */
fun shown(): List<String> = nodes().flatMap { it.words() }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Pairs [state] with [server] through a fresh invite, as the phone "phone", and waits until it is done. */
fun pairWith(state: AppState, server: mobd.Mobd) {
    val paired = state.pair(PairLink.parse(server.newPairingLink()), "phone", null)
    waitFor("pairing") { paired.isCompleted }
    paired.getCompleted()
}

/** Runs the main looper until [done], for at most [seconds]. */
fun waitFor(what: String, seconds: Int = 30, done: () -> Boolean) {
    val end = System.nanoTime() + seconds * 1_000_000_000L
    while (true) {
        idle()
        if (done()) return
        if (System.nanoTime() > end) fail("timed out on $what; shown: ${shown()}")
        Thread.sleep(5)
    }
}

/** The first node that says [text] exactly (or contains it, with [substring]). */
fun node(text: String, substring: Boolean = false): SemanticsNode {
    var found: SemanticsNode? = null
    waitFor("“$text”") {
        found = nodes().firstOrNull { n -> n.words().any { if (substring) text in it else it == text } }
        found != null
    }
    return found!!
}

/** Clicks the node that says [text], or its nearest clickable ancestor. */
fun click(text: String, substring: Boolean = false) {
    var n: SemanticsNode? = node(text, substring)
    while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
    (n?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: error("“$text” is not clickable")).invoke()
    idle()
}

/** Types [value] into the text field labelled or showing [label]. */
fun type(label: String, value: String) {
    var n: SemanticsNode? = node(label)
    while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
    (n?.config?.getOrNull(SemanticsActions.SetText)?.action ?: error("“$label” takes no text")).invoke(AnnotatedString(value))
    idle()
}

/** Whether any node says [text]. */
fun showing(text: String, substring: Boolean = false) =
    shown().any { if (substring) text in it else it == text }

/** Ends infinite animations at once, as Compose's own test rule does: the paused main looper
 *  would otherwise never go idle while a menu's popup or a spinner is on screen. */
private object NoInfiniteAnimations : InfiniteAnimationPolicy {
    override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R =
        throw CancellationException("no infinite animations in tests")
}

/** Screens composed from now on end their infinite animations at once, until [endScreen]. */
@OptIn(InternalComposeUiApi::class)
fun endInfiniteAnimations() =
    WindowRecomposerPolicy.setFactory { view -> view.createLifecycleAwareWindowRecomposer(NoInfiniteAnimations) }

/**
 * Ends the screen and runs what it left queued: Compose's main-thread dispatcher is shared by
 * every test and stops dispatching if a queued run of it is dropped with the looper. Animations
 * run on again.
 */
@OptIn(InternalComposeUiApi::class)
fun endScreen(screen: ActivityController<*>?) {
    screen?.pause()?.stop()?.destroy()
    idle()
    WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware)
}
