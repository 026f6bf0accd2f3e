/*
 * Wires a signed-in desktop runtime's side effects into Compose. Bind collects state flows from
 * runtime.experience and derives three flags: buddy access, setup gating and whether to retry. It
 * passes them to private binders that each own one concern: access retry, the live session,
 * runtime disposal, telemetry, durable recovery and connected-app deep-link completion. Each
 * binder uses keyed effects, so its work restarts when its inputs change and is cancelled or
 * disposed when Bind leaves composition.
 */
package space.pritezo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import java.awt.Frame
import java.awt.Window
import javax.swing.SwingUtilities
import kotlinx.coroutines.delay
import space.pritezo.app.data.ScreenState
import space.pritezo.app.data.hasBuddyAccess
import space.pritezo.app.ui.navigation.AgentRoute

internal object DesktopSignedInRuntimeEffects {
    @Composable
    fun Bind(
        runtime: DesktopSignedInRuntime,
        deepLinks: DesktopDeepLinkCoordinator,
        desktopWindow: Window,
        httpFailureTelemetry: DesktopHttpFailureTelemetryBridge,
        clientExceptionTelemetry: DesktopClientExceptionTelemetryBridge,
    ) {
        val buddyAccessState by runtime.experience.buddyAccess.collectAsState()
        val accountDeletion by runtime.experience.accountDeletion.collectAsState()
        // Keyed on the completed flag, so the workspace store is cleared when the effect first
        // sees it true, not on every recomposition.
        LaunchedEffect(accountDeletion.completed) {
            if (accountDeletion.completed) runtime.workspaceStore.clear()
        }
        val buddyAccess = buddyAccessState.hasBuddyAccess()
        val initialConversationLoadComplete by runtime.experience.initialConversationLoadComplete.collectAsState()
        val accountSetup by runtime.experience.accountSetup.collectAsState()
        // The gate is always checked against AgentRoute.Home, whatever screen is showing. Any
        // result other than None counts as gated, which feeds the live-session decision below.
        val setupGated = desktopSetupGate(
            buddyAccessResolved = buddyAccessState is ScreenState.Loaded,
            hasBuddyAccess = buddyAccess,
            accountSetup = accountSetup,
            route = AgentRoute.Home,
        ) != DesktopSetupGate.None
        val liveSessionShouldRun = desktopLiveSessionShouldRun(
            buddyAccess = buddyAccess,
            initialConversationLoadComplete = initialConversationLoadComplete,
            setupGated = setupGated,
        )
        // Only Offline and UnexpectedFailure trigger a retry. A Loaded or any other state leaves
        // the flag false.
        val retryBuddyAccess = buddyAccessState == ScreenState.Offline ||
            buddyAccessState is ScreenState.UnexpectedFailure

        BindBuddyAccessRefresh(runtime, retryBuddyAccess)
        BindLiveSession(runtime, liveSessionShouldRun)
        BindRuntimeDisposal(runtime)
        BindTelemetry(runtime, httpFailureTelemetry, clientExceptionTelemetry)
        BindDurableRecovery(runtime, buddyAccess, initialConversationLoadComplete)
        BindConnectedAppCompletion(runtime, deepLinks, desktopWindow, buddyAccess)
    }

    @Composable
    private fun BindBuddyAccessRefresh(runtime: DesktopSignedInRuntime, retryBuddyAccess: Boolean) {
        // The effect relaunches only when the flag changes. A second retry therefore needs the
        // state to leave and re-enter a failure state. A false flag or leaving composition cancels
        // a pending delay.
        LaunchedEffect(retryBuddyAccess) {
            if (retryBuddyAccess) {
                delay(DESKTOP_BUDDY_ACCESS_RETRY_DELAY_MILLIS)
                runtime.experience.refreshBuddyAccess()
            }
        }
    }

    @Composable
    private fun BindLiveSession(runtime: DesktopSignedInRuntime, liveSessionShouldRun: Boolean) {
        // The dispose block sees the value captured when the effect started. A true-to-false
        // change stops the session, false-to-true starts it, and stop is never called for a
        // session this effect didn't start.
        DisposableEffect(runtime.liveSession, liveSessionShouldRun) {
            if (liveSessionShouldRun) runtime.liveSession.start()
            onDispose { if (liveSessionShouldRun) runtime.liveSession.stop() }
        }
    }

    @Composable
    private fun BindRuntimeDisposal(runtime: DesktopSignedInRuntime) {
        // Each runtime is disposed when its instance changes or Bind leaves composition,
        // independently of the other.
        DisposableEffect(runtime.liveHandoffRuntime) {
            onDispose { runtime.liveHandoffRuntime.dispose() }
        }
        DisposableEffect(runtime.personBrowserRuntime) {
            onDispose { runtime.personBrowserRuntime.dispose() }
        }
    }

    @Composable
    private fun BindTelemetry(
        runtime: DesktopSignedInRuntime,
        httpFailureTelemetry: DesktopHttpFailureTelemetryBridge,
        clientExceptionTelemetry: DesktopClientExceptionTelemetryBridge,
    ) {
        // Both bridges attach together and detach together, so neither keeps reporting into a
        // telemetry instance that has been replaced.
        DisposableEffect(runtime.productTelemetry, httpFailureTelemetry, clientExceptionTelemetry) {
            httpFailureTelemetry.attach(runtime.productTelemetry)
            clientExceptionTelemetry.attach(runtime.productTelemetry)
            onDispose {
                httpFailureTelemetry.detach(runtime.productTelemetry)
                clientExceptionTelemetry.detach(runtime.productTelemetry)
            }
        }
        // Flushes once per telemetry instance, when it first enters composition or is replaced.
        LaunchedEffect(runtime.productTelemetry) {
            runtime.productTelemetry.flush()
        }
    }

    @Composable
    private fun BindDurableRecovery(
        runtime: DesktopSignedInRuntime,
        buddyAccess: Boolean,
        initialConversationLoadComplete: Boolean,
    ) {
        // Both recovery effects wait until buddy access is granted and the first conversation load
        // is done. They are separate effects, so each runs and is cancelled on its own.
        LaunchedEffect(runtime.repository, buddyAccess, initialConversationLoadComplete) {
            if (buddyAccess && initialConversationLoadComplete) runtime.repository.runPendingRetryRecovery()
        }
        LaunchedEffect(runtime.repository, buddyAccess, initialConversationLoadComplete) {
            if (buddyAccess && initialConversationLoadComplete) {
                // Replay runs before the active paths are read, so the sweep sees the pending set
                // as it stands after replay. The age cutoff is the current time minus the sweep
                // age, so only files older than that can go.
                runtime.repository.replayPendingVisualAttachmentUploads()
                // Prepared files older than 24 hours that no pending upload references are swept.
                runtime.attachmentIntake.sweepOrphanedPreparedFiles(
                    activePreparedFilePaths = runtime.repository.pendingVisualAttachmentPreparedFilePaths(),
                    olderThanEpochMillis = System.currentTimeMillis() - DESKTOP_ATTACHMENT_ORPHAN_SWEEP_AGE_MILLIS,
                )
            }
        }
    }

    @Composable
    private fun BindConnectedAppCompletion(
        runtime: DesktopSignedInRuntime,
        deepLinks: DesktopDeepLinkCoordinator,
        desktopWindow: Window,
        buddyAccess: Boolean,
    ) {
        val deepLinkCompletion by deepLinks.completions.collectAsState()
        // A completion that arrives before buddy access is held until buddyAccess turns true. A
        // null completion does nothing.
        LaunchedEffect(deepLinkCompletion, buddyAccess) {
            if (!buddyAccess) return@LaunchedEffect
            val completion = deepLinkCompletion ?: return@LaunchedEffect
            runtime.experience.completeConnectedAppAuthorization(
                flowId = completion.flowId,
                providerKey = completion.providerKey,
                connectionId = completion.connectionId,
            )
            // Clearing comes after the suspending authorization call. If that call throws or is
            // cancelled, the request stays in the coordinator.
            deepLinks.clear(completion.requestId)
            bringWindowForward(desktopWindow)
        }
    }

    private fun bringWindowForward(window: Window) {
        // Window changes are posted to the AWT event thread rather than run in the effect's
        // coroutine.
        SwingUtilities.invokeLater {
            (window as? Frame)?.let { frame ->
                if (frame.extendedState and Frame.ICONIFIED != 0) {
                    frame.extendedState = frame.extendedState and Frame.ICONIFIED.inv()
                }
            }
            // Windows that are not Frames skip the restore and are only raised and focused.
            window.toFront()
            window.requestFocus()
        }
    }
}
