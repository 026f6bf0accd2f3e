/*
 * Closed set of results a video shrink can end in, so a `when` over it can cover every case
 * without an else branch.
 */
package space.pritezo.desktop

sealed interface DesktopVideoShrinkOutcome {
    /**
     * Carries the size in bytes of the shrunk result.
     */
    data class Shrunk(val byteSize: Long) : DesktopVideoShrinkOutcome
    data object Unavailable : DesktopVideoShrinkOutcome
    data object NeedsHevcDecoder : DesktopVideoShrinkOutcome
    data object Unreadable : DesktopVideoShrinkOutcome
    data class Failed(val reason: String) : DesktopVideoShrinkOutcome
}
