/*
 * Asks the desktop window for the user's attention when the off-screen attention tracker returns a
 * request, and re-evaluates whenever the snapshots, the selected account or the notification
 * toggle changes.
 */
package space.pritezo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import space.pritezo.app.data.SessionSwitcherState
import space.pritezo.app.notifications.OffScreenAttentionSnapshot
import space.pritezo.app.notifications.OffScreenAttentionTracker
import space.pritezo.app.ui.settings.NotificationSettingsState

@Composable
internal fun OffScreenAttentionEffect(
    offScreenAttentionTracker: OffScreenAttentionTracker,
    selectedThreadAccountId: String?,
    initialWorkspaceReady: Boolean,
    offScreenAttentionSnapshots: List<OffScreenAttentionSnapshot>,
    renderer: VxbeDesktopAppRenderer,
    sessionSwitcher: State<SessionSwitcherState>,
    windowFocused: MutableState<Boolean>,
    notificationSettings: MutableState<NotificationSettingsState>
) {
    // Readiness and window focus are not keys, so a change in either one alone does not rerun
    // this; their values are read when the effect runs.
    LaunchedEffect(offScreenAttentionSnapshots, selectedThreadAccountId, notificationSettings.value.enabled) {
        // Counts as ready only once the initial workspace is ready and no session switch is
        // loading.
        val ready = initialWorkspaceReady && !sessionSwitcher.value.loading
        val attentionRequest =
            offScreenAttentionTracker.evaluate(
                selectedThreadAccountId,
                ready,
                windowFocused.value,
                offScreenAttentionSnapshots,
                notificationSettings.value.enabled
            )
        if (attentionRequest != null) {
            DesktopUserAttention.requestOffScreenAttention(renderer.desktopWindow)
        }
    }
}
