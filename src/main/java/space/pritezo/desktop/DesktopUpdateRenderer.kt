/*
 * Turns a DesktopUpdateState into the text and the single button shown in desktop update settings.
 * `detail` gives the sentence, and `Action` gives a button wired to the callbacks in
 * DesktopUpdatesSection. Both `when` blocks cover every state with no `else`, so adding a state to
 * the sealed interface will not compile until both have a branch for it.
 */
package space.pritezo.desktop

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon

/** Wording and action selection for desktop update settings. */
internal object DesktopUpdateRenderer {
    /**
     * For Downloading and non-critical ReadyToRestart, the wording comes from DesktopUpdateCopy.
     * For Unavailable, the state's own reason string is shown unchanged.
     */
    fun detail(state: DesktopUpdateState): String = when (state) {
        DesktopUpdateState.Idle -> "Updates download in the background and finish when you restart, whenever suits you."
        DesktopUpdateState.Checking -> "Checking for updates…"
        is DesktopUpdateState.UpToDate -> "You're on the latest version."
        is DesktopUpdateState.Downloading -> DesktopUpdateCopy.downloadingDetail(state.progress)
        is DesktopUpdateState.Preparing -> "Checking the download…"
        is DesktopUpdateState.Restarting -> "Opening the new version."
        is DesktopUpdateState.RestartFailed ->
            "The new version couldn't open. This window stayed available, so you can try again."
        is DesktopUpdateState.ReadyToRestart ->
            if (state.critical) "An important update is ready. Restart when you can."
            else DesktopUpdateCopy.readyDetail(state.version, state.notes)
        is DesktopUpdateState.Unavailable -> state.reason
    }

    @Composable
    fun Action(state: DesktopUpdateState, updates: DesktopUpdatesSection) {
        // ReadyToRestart and RestartFailed both call `updates.onRestart`, so a retry after a
        // failed restart goes through the same path as the first restart. Only the label differs.
        when (state) {
            is DesktopUpdateState.ReadyToRestart -> VxbeButton(
                onClick = updates.onRestart,
                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
            ) {
                Text("Restart now")
            }

            is DesktopUpdateState.RestartFailed -> VxbeButton(
                onClick = updates.onRestart,
                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
            ) {
                Text("Try again")
            }

            // While a check, download, preparation or restart is under way, the button is disabled
            // with an empty click handler and no hand cursor, so no second check or restart can
            // start from here.
            DesktopUpdateState.Checking,
            is DesktopUpdateState.Downloading,
            is DesktopUpdateState.Preparing,
            is DesktopUpdateState.Restarting,
            -> VxbeOutlinedButton(
                onClick = {},
                enabled = false,
            ) {
                Text("Updating…")
            }

            // The resting states offer a manual check through `updates.onCheckNow`.
            DesktopUpdateState.Idle,
            is DesktopUpdateState.UpToDate,
            is DesktopUpdateState.Unavailable,
            -> VxbeOutlinedButton(
                onClick = updates.onCheckNow,
                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
            ) {
                Text("Check for updates")
            }
        }
    }
}
