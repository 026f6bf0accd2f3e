/*
 * As an AWT WindowFocusListener, it writes each focus change into a Compose state that other code
 * can observe. On a gain, it reads the setup-gate state at the moment of the event, not at
 * construction, so it follows the latest gate value. Any resumption request is then handed to the
 * renderer's prepareAttachment, along with the store and scope held here.
 */
package space.pritezo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

import kotlinx.coroutines.CoroutineScope

/**
 * Tracks window focus; on regaining focus, refreshes account setup while the setup gate is shown
 * and resumes a pending attachment preparation.
 */
internal class WindowFocusHandler(
    private val renderer: VxbeDesktopAppRenderer,
    private val hevcSendResumption: DesktopHevcSendResumption,
    private val windowFocused: MutableState<Boolean>,
    private val currentSetupGateShown: State<Boolean>,
    private val composerAttachmentStore: DesktopComposerAttachmentStore,
    private val scope: CoroutineScope,
) : WindowFocusListener {
    override fun windowGainedFocus(event: WindowEvent?) {
        windowFocused.value = true
        if (currentSetupGateShown.value) {
            renderer.experience.refreshAccountSetup()
        }
        // When takeOnWindowFocus returns null, nothing is prepared. Otherwise the request's
        // source, origin, account and session are passed through unchanged.
        hevcSendResumption.takeOnWindowFocus()?.let { request ->
            VxbeDesktopAppRenderer.prepareAttachment(
                composerAttachmentStore = composerAttachmentStore,
                hevcSendResumption = hevcSendResumption,
                scope = scope,
                renderer = renderer,
                source = request.source,
                origin = request.origin,
                accountId = request.accountId,
                sessionId = request.sessionId,
            )
        }
    }

    /**
     * On focus loss only the flag changes, and no refresh or preparation is started.
     */
    override fun windowLostFocus(event: WindowEvent?) {
        windowFocused.value = false
    }
}
