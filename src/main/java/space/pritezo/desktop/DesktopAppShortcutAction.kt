/*
 * A closed set of shortcut results, so a `when` over it can be exhaustive, with None meaning no
 * action.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.navigation.AgentTab

sealed interface DesktopAppShortcutAction {
    data object None : DesktopAppShortcutAction
    data object NewThread : DesktopAppShortcutAction
    data object FindThread : DesktopAppShortcutAction
    data object Back : DesktopAppShortcutAction
    /**
     * The only variant that carries data, its target AgentTab.
     */
    data class SelectTab(val tab: AgentTab) : DesktopAppShortcutAction
}
