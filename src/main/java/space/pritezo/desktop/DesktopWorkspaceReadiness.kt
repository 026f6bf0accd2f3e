/*
 * The workspace's states for the UI: no account bound, an account loading or ready, or a failed
 * switch to an account.
 */
package space.pritezo.desktop

internal sealed interface DesktopWorkspaceReadiness {
    data object Unbound : DesktopWorkspaceReadiness
    data class Loading(val accountId: String) : DesktopWorkspaceReadiness
    data class Ready(val accountId: String) : DesktopWorkspaceReadiness
    data class SwitchFailed(val accountId: String) : DesktopWorkspaceReadiness
}
