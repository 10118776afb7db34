package app.evnolin.fitlog.wear

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.evnolin.fitlog.host.WatchHost
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await

/**
 * Waits until the Data Layer has handed over all that was sent so far (it hands over in order), so
 * the second copy of an answer (data item, then message) cannot end the wait of the next command.
 */
internal fun settleDataLayer() = runBlocking {
    val context = ApplicationProvider.getApplicationContext<Context>()
    delay(20)
    val node = Wearable.getNodeClient(context).connectedNodes.await().firstOrNull() ?: return@runBlocking
    Wearable.getMessageClient(context).sendMessage(node.id, "/fitlog/test/settle", ByteArray(0)).await()
}

/** What a person does on the watch's screen: wait for a text, scroll to it, click it. */
internal class WatchUi(private val compose: ComposeTestRule, private val host: WatchHost) {
    fun awaitThat(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) {
                "$what did not happen: ${WearStateRepository.snapshot.value}\n${compose.onRoot().printToString()}"
            }
            // Time passes for the looper and for the composition's effects alike.
            host.runFor(50)
            compose.mainClock.advanceTimeBy(50)
            compose.waitForIdle()
        }
    }

    /** Waits until the text is shown, scrolling the screen's list to it. */
    fun await(text: String, timeoutMs: Long = 10_000) = awaitThat("Showing \"$text\"", timeoutMs) {
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks the text's chip once actions are on again (they are off while a command is busy). */
    fun click(text: String) {
        await(text)
        awaitThat("The answer to the last command") { !WearStateRepository.busy.value }
        settleDataLayer()
        compose.onNodeWithText(text).performClick()
    }
}
