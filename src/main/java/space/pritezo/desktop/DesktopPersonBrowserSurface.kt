/*
 * Shows an embedded web page in a side wing panel, choosing the body from the current browser
 * state. The header title is the host taken from the state's address. Opening and Ready both show
 * a Swing canvas tied to the shared runtime, whose bounds are pushed to the runtime whenever the
 * panel updates. Unavailable shows a centred note with retry and open-in-browser buttons, and Idle
 * leaves the body empty.
 */
package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.unit.dp
import java.awt.Color
import java.net.URI

/**
 * Stateless: the caller owns the state and reacts to retry and close through the callbacks.
 */
@Composable
internal fun DesktopPersonBrowserPanel(
    state: DesktopPersonBrowserState,
    runtime: DesktopPersonBrowserRuntime,
    onRetry: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding and spacing are zeroed so the browser canvas can fill the panel edge to edge.
    DesktopWingPanel(
        eyebrow = "Web page",
        modifier = modifier.fillMaxHeight(),
        close = DesktopPanelClose("Close this page", onClose),
        contentPadding = DesktopPanel.noContentPadding,
        contentSpacing = 0.dp,
        title = {
            DesktopPanelTitle(desktopPersonBrowserHost(desktopPersonBrowserCurrentUrl(state)))
        },
    ) {
        // The when is exhaustive over the four states, so a new state type must be handled here
        // too.
        when (state) {
            is DesktopPersonBrowserState.Idle -> Unit
            is DesktopPersonBrowserState.Opening -> DesktopPersonBrowserView(runtime)
            is DesktopPersonBrowserState.Ready -> DesktopPersonBrowserView(runtime)
            is DesktopPersonBrowserState.Unavailable -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(VxbeDesktopSpacing.canvas),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Caps the message width at 360 dp so the note wraps instead of stretching
                    // across a wide panel.
                    Column(
                        modifier = Modifier.widthIn(max = 360.dp),
                        verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.contentInset),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        DesktopPanelNote("This page couldn't open here. Try again, or open it in your browser.")
                        // Passes back the address that failed, leaving the retry itself to the
                        // caller.
                        VxbeTextButton(onClick = { onRetry(state.url) }) { Text("Try again") }
                        // Offers the same address outside the panel as an alternative to retrying
                        // here.
                        VxbeTextButton(onClick = { openDesktopWebAddress(state.url) }) {
                            Text("Open in browser")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Idle carries no address, so it maps to an empty string for the title.
 */
private fun desktopPersonBrowserCurrentUrl(state: DesktopPersonBrowserState): String = when (state) {
    is DesktopPersonBrowserState.Opening -> state.url
    is DesktopPersonBrowserState.Ready -> state.url
    is DesktopPersonBrowserState.Unavailable -> state.url
    is DesktopPersonBrowserState.Idle -> ""
}

/**
 * Only composed for Opening and Ready, where the runtime has a page to show.
 */
@Composable
private fun DesktopPersonBrowserView(runtime: DesktopPersonBrowserRuntime) {
    val backgroundColor = VxbeDesktopColors.browserCanvas
    // The factory builds the canvas from the runtime, and update is then called again on later
    // recompositions.
    SwingPanel(
        modifier = Modifier.fillMaxSize(),
        background = backgroundColor,
        factory = { DesktopPersonBrowserCanvas(runtime) },
        update = { canvas ->
            // Keep the browser aligned with the canvas bounds.
            runtime.updateHostBounds(canvas)
        },
    )
}

/** Hostname shown in the wing header; falls back to the full address when it can't be parsed. */
fun desktopPersonBrowserHost(url: String): String =
    runCatching { URI(url).host }.getOrNull() ?: url

/** Background colour of the AWT browser canvas. */
@JvmField
internal val BROWSER_CANVAS_AWT_COLOR = Color(18, 20, 18)

/** Text colour used on the AWT browser canvas. */
@JvmField
internal val BROWSER_TEXT_AWT_COLOR = Color(208, 213, 208)
