/*
 * Shows the live handoff screen on the desktop. It renders one of three things: a message with a
 * retry button, a loading note, or an embedded browser canvas hosted through SwingPanel.
 * DesktopLiveHandoffSurface asks for capture protection on the host window. Until that protection
 * reports active, the surface passes an Unavailable runtime state downward, so no canvas can
 * appear. The runtime effects open the runtime for the current grant's view identity only while
 * protection is active, and close it otherwise or when the surface is disposed. The body picks its
 * content in a fixed priority order, and shows the canvas only when the runtime's loaded identity
 * equals the current one.
 */
package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.awt.Window
import java.util.Locale
import space.pritezo.app.data.LiveHandoffViewState
import space.pritezo.app.ui.handoff.LiveHandoffCopy

// Widest measure for the unavailable message column.
private val UNAVAILABLE_MEASURE = 520.dp

// Browser canvas background and text colour components.
internal const val BROWSER_CANVAS_RED = 18
internal const val BROWSER_CANVAS_GREEN = 21
internal const val BROWSER_CANVAS_BLUE = 25
internal const val BROWSER_TEXT_RED = 208
internal const val BROWSER_TEXT_GREEN = 213
internal const val BROWSER_TEXT_BLUE = 221

/**
 * Collects the runtime's state flow and holds window capture protection while this surface is
 * composed. It feeds the protection-filtered state to the panel, while the effects receive a plain
 * Boolean where "not yet known" counts as inactive.
 */
@Composable
internal fun DesktopLiveHandoffSurface(
    state: LiveHandoffViewState,
    runtime: DesktopLiveHandoffRuntime,
    desktopWindow: Window,
    onRetry: () -> Unit,
    onBack: () -> Unit,
) {
    val runtimeState by runtime.state.collectAsState()
    val grant = state.grant
    val viewIdentity = grant?.let(::desktopLiveHandoffViewIdentity)
    // Null means protection has not been tried yet for this window. Because the value is
    // remembered per window, a different window resets it to null until its effect runs.
    var captureProtectionActive by remember(desktopWindow) { mutableStateOf<Boolean?>(null) }
    // Protection is requested once per window. When the surface leaves composition or the window
    // changes, the old protection is released before the new window is protected.
    DisposableEffect(desktopWindow) {
        val captureProtection = protectDesktopLiveHandoffWindow(desktopWindow)
        captureProtectionActive = captureProtection.active
        onDispose { captureProtection.release() }
    }
    val protectedRuntimeState =
        captureProtectedRuntimeState(captureProtectionActive, runtimeState, viewIdentity)

    DesktopLiveHandoffRuntimeEffects(
        state = state,
        runtime = runtime,
        viewIdentity = viewIdentity,
        captureProtectionActive = captureProtectionActive == true,
    )

    DesktopLiveHandoffPanel(
        state = state,
        runtimeState = protectedRuntimeState,
        viewIdentity = viewIdentity,
        runtime = runtime,
        onRetry = onRetry,
        onBack = onBack,
    )
}

@Composable
private fun DesktopLiveHandoffPanel(
    state: LiveHandoffViewState,
    runtimeState: DesktopLiveHandoffRuntimeState,
    viewIdentity: String?,
    runtime: DesktopLiveHandoffRuntime,
    onRetry: () -> Unit,
    onBack: () -> Unit,
) {
    val grant = state.grant
    val handoff = state.liveHandoff
    // Title fallback order is the grant's title, then the copy derived from the handoff, then a
    // fixed default when both are absent.
    val title = grant?.title ?: handoff?.let(LiveHandoffCopy::title) ?: "Watch Buddy work"
    DesktopWingPanel(
        eyebrow = "Live view",
        detail = grant?.hostname,
        close = DesktopPanelClose(description = "Back to chat", onClose = onBack),
        contentPadding = DesktopPanel.noContentPadding,
        contentSpacing = 0.dp,
        headerTrailing = {
            DesktopLiveHandoffModeBadge(state.allowsUserInteraction)
        },
        title = { DesktopPanelTitle(title) },
    ) {
        DesktopLiveHandoffBody(state, runtimeState, viewIdentity, runtime, onRetry)
    }
}

/**
 * Only an exact true lets the runtime state through. Null and false both produce Unavailable with
 * the given identity. For example, (null, Ready for "a", "a") yields Unavailable("a", message), so
 * the body shows the retry message instead of the canvas.
 */
internal fun captureProtectedRuntimeState(
    captureProtectionActive: Boolean?,
    runtimeState: DesktopLiveHandoffRuntimeState,
    viewIdentity: String?,
): DesktopLiveHandoffRuntimeState = if (captureProtectionActive == true) runtimeState else {
    DesktopLiveHandoffRuntimeState.Unavailable(
        viewIdentity,
        "This desktop can't open the protected live view right now. " +
            "Return to chat and try again.",
    )
}

@Composable
private fun DesktopLiveHandoffRuntimeEffects(
    state: LiveHandoffViewState,
    runtime: DesktopLiveHandoffRuntime,
    viewIdentity: String?,
    captureProtectionActive: Boolean,
) {
    val grant = state.grant
    // Keyed on the runtime, so the handoff is closed when the surface leaves composition or when a
    // different runtime instance replaces this one.
    DisposableEffect(runtime) {
        onDispose { runtime.closeHandoff() }
    }
    // Relaunches when the view identity or the protection flag changes. A new grant opens with the
    // interaction setting current at launch. A missing grant or inactive protection closes the
    // handoff. Interaction changes alone do not relaunch this effect.
    LaunchedEffect(viewIdentity, captureProtectionActive) {
        if (grant == null || !captureProtectionActive) {
            runtime.closeHandoff()
        } else {
            runtime.open(grant, state.allowsUserInteraction)
        }
    }
    // Pushes interaction changes to the runtime, but only while protection is active, so an
    // unprotected window never receives an update.
    LaunchedEffect(state.allowsUserInteraction, captureProtectionActive) {
        if (captureProtectionActive) runtime.updateUserInteraction(state.allowsUserInteraction)
    }
}

@Composable
private fun ColumnScope.DesktopLiveHandoffBody(
    state: LiveHandoffViewState,
    runtimeState: DesktopLiveHandoffRuntimeState,
    viewIdentity: String?,
    runtime: DesktopLiveHandoffRuntime,
    onRetry: () -> Unit,
) {
    // The order matters. A view-state message wins over everything, then a runtime Unavailable
    // state, then loading. The canvas is considered only after all three are ruled out.
    val message = state.message
    if (message != null) {
        DesktopLiveHandoffUnavailable(
            message = message,
            onRetry = onRetry,
            modifier = Modifier.weight(1f),
        )
        return
    }

    if (runtimeState is DesktopLiveHandoffRuntimeState.Unavailable) {
        DesktopLiveHandoffUnavailable(
            message = runtimeState.message,
            onRetry = onRetry,
            modifier = Modifier.weight(1f),
        )
        return
    }

    // Idle is shown as loading, the same as a view that is still loading or has no grant yet.
    if (state.loading || state.grant == null || runtimeState is DesktopLiveHandoffRuntimeState.Idle) {
        DesktopLiveHandoffLoading(Modifier.weight(1f))
        return
    }

    // Any runtime state other than Loading or Ready draws nothing at this point, because
    // Unavailable and Idle have already returned above.
    when (runtimeState) {
        is DesktopLiveHandoffRuntimeState.Loading,
        is DesktopLiveHandoffRuntimeState.Ready,
        -> {
            // Loading and Ready both carry the identity of the view the runtime is holding.
            // Comparing it with the current identity prevents drawing a canvas for a stale grant
            // while the runtime switches views.
            val loadedIdentity = when (runtimeState) {
                is DesktopLiveHandoffRuntimeState.Loading -> runtimeState.viewIdentity
                is DesktopLiveHandoffRuntimeState.Ready -> runtimeState.viewIdentity
                else -> null
            }
            // Only show the canvas once the runtime holds this grant's view, never a previous grant's page.
            if (loadedIdentity == viewIdentity && viewIdentity != null) {
                DesktopLiveHandoffView(
                    viewIdentity = viewIdentity,
                    interactive = state.allowsUserInteraction,
                    runtime = runtime,
                    modifier = Modifier.weight(1f),
                )
                DesktopPanelRule()
                DesktopPanelNote(
                    when {
                        state.allowsUserInteraction ->
                            "Buddy's screen is ready for you. When you're finished, " +
                                "return to chat and choose Done or Cancel."
                        else ->
                            "You can watch Buddy work here. Touch is off while Buddy has control."
                    },
                    modifier = Modifier.padding(VxbeDesktopSpacing.contentInset),
                )
            } else {
                DesktopLiveHandoffLoading(Modifier.weight(1f))
            }
        }
        else -> Unit
    }
}

/**
 * Small label in the panel header showing whether the user can interact or only watch.
 */
@Composable
private fun DesktopLiveHandoffModeBadge(interactive: Boolean) {
    // Accent colours while interactive, quiet colours while watching.
    Surface(
        shape = VxbeDesktopShapes.compactControl,
        color = if (interactive) MaterialTheme.colorScheme.primaryContainer
        else MaterialTheme.colorScheme.surfaceVariant,
        contentColor = if (interactive) MaterialTheme.colorScheme.onPrimaryContainer
        else MaterialTheme.colorScheme.onSurfaceVariant,
    ) {
        // Locale.ROOT keeps the uppercase label independent of the default locale's casing rules.
        Text(
            text = (if (interactive) "Take over" else "Watch Buddy").uppercase(Locale.ROOT),
            style = VxbeDesktopType.sectionLabel,
            modifier = Modifier.padding(
                horizontal = VxbeDesktopSpacing.tight,
                vertical = VxbeDesktopSpacing.micro,
            ),
        )
    }
}

@Composable
private fun DesktopLiveHandoffLoading(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.fillMaxSize().padding(VxbeDesktopSpacing.canvas),
        contentAlignment = Alignment.Center,
    ) {
        DesktopPanelNote("Opening Buddy's live view…")
    }
}

/**
 * Centers the message and retry button in the available space. The column is capped at
 * UNAVAILABLE_MEASURE so long messages wrap instead of spanning a wide window.
 */
@Composable
private fun DesktopLiveHandoffUnavailable(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize().padding(VxbeDesktopSpacing.canvas),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier.widthIn(max = UNAVAILABLE_MEASURE),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.contentInset),
        ) {
            DesktopPanelNote(message)
            VxbeButton(onClick = onRetry) {
                Text("Try again")
            }
        }
    }
}

@Composable
private fun DesktopLiveHandoffView(
    viewIdentity: String,
    interactive: Boolean,
    runtime: DesktopLiveHandoffRuntime,
    modifier: Modifier = Modifier,
) {
    // The watch-only canvas gets a content description because the embedded Swing component cannot
    // be used while touch is off. The interactive canvas adds no description.
    val browserCanvasModifier = if (interactive) {
        modifier.fillMaxSize()
    } else {
        // Watch-only: describe the view for accessibility.
        modifier.fillMaxSize().semantics {
            contentDescription = "You can watch Buddy work here. Touch is off while Buddy has control."
        }
    }

    // Keying on the identity discards the previous SwingPanel when the grant changes, so the
    // factory builds a fresh canvas instead of reusing one bound to the old view.
    key(viewIdentity) {
        // The factory creates the canvas once per identity. The update block runs after creation
        // and again on recomposition. Each run re-applies the interaction flag to both the canvas
        // and the runtime, and reports the canvas's host bounds for this identity to the runtime.
        SwingPanel(
            modifier = browserCanvasModifier,
            background = VxbeDesktopColors.browserCanvas,
            factory = {
                DesktopLiveHandoffCanvas(
                    runtime,
                    viewIdentity,
                    "Opening Buddy's live view…",
                )
            },
            update = { canvas ->
                canvas.allowsUserInteraction = interactive
                runtime.updateUserInteraction(interactive)
                runtime.updateHostBounds(canvas, viewIdentity)
            },
        )
    }
}
