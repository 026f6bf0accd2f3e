/*
 * Chooses between a setup gate and the desktop workspace, and draws the gate screen.
 * DesktopSetupGateScreen stacks the living current animation, a translucent scrim in the
 * background colour, and a centred column on top. In the Retry state the column shows an error and
 * a retry button. In every other state it shows a button that opens the web setup address and, if
 * opening fails, a message. DesktopSetupGateOrWorkspace composes either the gate or the workspace,
 * never both.
 */
package space.pritezo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import space.pritezo.app.ui.CommonScreenCopy
import space.pritezo.app.ui.state.AccountSetupStatus

/**
 * DesktopSetupGateScreen only checks for Retry, so None, Holding and FinishSetup all get the same
 * finish-setup layout there.
 */
enum class DesktopSetupGate {
    None,
    Holding,
    FinishSetup,
    Retry,
}

/**
 * Setup is not done in the desktop client.
 *
 * This screen sends the account to web setup until it is ready, drawn over a scrimmed
 * living current.
 */
@Composable
fun DesktopSetupGateScreen(
    gate: DesktopSetupGate,
    accountSetup: AccountSetupStatus,
    webSetupUrl: String,
    darkTheme: Boolean,
    onRetry: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the open button sets this message. It is remembered with gate as the key, so it goes
    // back to null whenever the gate value changes.
    var openFailure by remember(gate) { mutableStateOf<String?>(null) }
    Box(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        // Box draws its children in order, so this animation sits at the bottom and the scrim and
        // column paint over it.
        DesktopLivingCurrent(
            presence = DesktopConversationPresence.Calm,
            darkTheme = darkTheme,
            modifier = Modifier.fillMaxSize(),
        )
        // The scrim is the background colour at 0.78 alpha and fills the whole area, dimming the
        // animation behind the text.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    MaterialTheme.colorScheme.background.copy(alpha = SETUP_GATE_SCRIM_ALPHA),
                ),
        )
        Column(
            Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .padding(horizontal = 28.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            VxbeFlowMark(Modifier.size(72.dp), contentDescription = "VXBE")
            Spacer(Modifier.height(6.dp))
            // In the Retry branch the detail text depends on the current account setup status, and
            // the button only calls onRetry.
            if (gate == DesktopSetupGate.Retry) {
                SetupGateText(
                    title = "Couldn't check your setup",
                    detail = desktopSetupRetryDetail(accountSetup),
                )
                VxbeButton(
                    onClick = onRetry,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Try again") }
            } else {
                SetupGateText(
                    title = "Finish setup",
                    detail = "Meet Buddy and finish setting up in your browser. This screen updates when you're done.",
                )
                // openDesktopWebAddress returns a Result. On success, exceptionOrNull is null, so
                // a previous failure message is cleared. On failure, the message is built from the
                // same address, and the exception itself is never shown.
                VxbeButton(
                    onClick = {
                        openFailure = openDesktopWebAddress(webSetupUrl)
                            .exceptionOrNull()
                            ?.let { CommonScreenCopy.setupGateOpenFailed(webSetupUrl) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Open setup in browser") }
                // This text appears only in the non-Retry branch, and only after a failed attempt
                // to open the browser.
                openFailure?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                VxbeTextButton(onClick = onOpenPrivacy) { Text("Privacy") }
                VxbeTextButton(onClick = onSignOut) { Text("Sign out") }
            }
        }
    }
}

/**
 * When gateActive is true, the gate fills the screen from the top start and the workspace is not
 * composed. Otherwise the workspace runs as the content of a full-size BoxWithConstraints, which
 * lets it read the available size.
 */
@Composable
fun DesktopSetupGateOrWorkspace(
    gateActive: Boolean,
    gate: @Composable () -> Unit,
    workspace: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    if (gateActive) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { gate() }
    } else {
        BoxWithConstraints(Modifier.fillMaxSize(), content = workspace)
    }
}

/**
 * Emits a centred title and a muted detail line into the caller's Column, so the two lines pick up
 * its 10 dp spacing.
 */
@Composable
private fun SetupGateText(title: String, detail: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
    Text(
        detail,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Opacity of the scrim over the living current; a higher value hides more of the animation.
 */
private const val SETUP_GATE_SCRIM_ALPHA = 0.78f
