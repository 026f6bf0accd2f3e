/*
 * Models a desktop live handoff as exactly one of four states: idle, loading or ready for a view
 * identity, or unavailable with a message.
 */
package space.pritezo.desktop

sealed interface DesktopLiveHandoffRuntimeState {
    data object Idle : DesktopLiveHandoffRuntimeState

    data class Loading(
        val viewIdentity: String,
    ) : DesktopLiveHandoffRuntimeState

    data class Ready(
        val viewIdentity: String,
    ) : DesktopLiveHandoffRuntimeState

    /**
     * Unlike Loading and Ready, this state allows a null view identity, so it can exist without
     * any view.
     */
    data class Unavailable(
        val viewIdentity: String?,
        val message: String,
    ) : DesktopLiveHandoffRuntimeState
}
