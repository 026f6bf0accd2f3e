/*
 * Lists every stage of a desktop update, from idle through checking, downloading and preparing to
 * restart. Most stages carry the version they concern.
 */
package space.pritezo.desktop

sealed interface DesktopUpdateState {
    data object Idle : DesktopUpdateState
    data object Checking : DesktopUpdateState
    data class UpToDate(val version: String) : DesktopUpdateState
    /**
     * `progress` is passed unchanged to DesktopUpdateCopy.downloadingDetail, and its range is not
     * checked here.
     */
    data class Downloading(
        val version: String,
        val progress: Float,
    ) : DesktopUpdateState
    data class Preparing(val version: String) : DesktopUpdateState
    data class Restarting(val version: String) : DesktopUpdateState
    data class RestartFailed(
        val version: String,
        val critical: Boolean,
        val notes: String,
    ) : DesktopUpdateState
    /**
     * When `critical` is true, the renderer shows a fixed message instead of the version and
     * notes.
     */
    data class ReadyToRestart(
        val version: String,
        val critical: Boolean,
        val notes: String,
    ) : DesktopUpdateState
    data class Unavailable(val reason: String) : DesktopUpdateState
}
