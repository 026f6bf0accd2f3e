/*
 * Groups an enabled flag, the app version, the update state, and the check-now and restart
 * callbacks.
 */
package space.pritezo.desktop

internal data class DesktopUpdatesSection(
    val enabled: Boolean,
    val appVersion: String,
    val state: DesktopUpdateState,
    val onCheckNow: () -> Unit,
    val onRestart: () -> Unit,
)
