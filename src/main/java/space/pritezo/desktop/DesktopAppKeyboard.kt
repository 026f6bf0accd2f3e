/*
 * Maps key events to shortcut actions and runs the matching callback. desktopHandleAppShortcut
 * reads the event's key, type and modifiers. It asks desktopBackRoute whether the current route
 * has a parent, which decides whether Escape is allowed. It then classifies the event with
 * desktopAppShortcutAction and invokes exactly one callback, returning true, or returns false for
 * None.
 */
package space.pritezo.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import space.pritezo.app.ui.navigation.AgentRoute
import space.pritezo.app.ui.navigation.AgentTab

fun desktopAppShortcutAction(
    key: Key,
    type: KeyEventType,
    controlPressed: Boolean = false,
    metaPressed: Boolean = false,
    shiftPressed: Boolean = false,
    altPressed: Boolean = false,
    canGoBack: Boolean = false,
): DesktopAppShortcutAction {
    // Ctrl and Meta count alike, so Ctrl+N and Cmd+N both give NewThread.
    val primaryModifierPressed = controlPressed || metaPressed
    // Key-up events and any chord with Shift or Alt are ignored, so Ctrl+Shift+N gives None.
    if (type != KeyEventType.KeyDown || shiftPressed || altPressed) {
        return DesktopAppShortcutAction.None
    }
    return when {
        // Escape means Back only without Ctrl or Meta and only when a back route exists.
        !primaryModifierPressed && key == Key.Escape && canGoBack -> {
            DesktopAppShortcutAction.Back
        }
        !primaryModifierPressed -> DesktopAppShortcutAction.None
        key == Key.N -> DesktopAppShortcutAction.NewThread
        key == Key.K -> DesktopAppShortcutAction.FindThread
        key == Key.One -> DesktopAppShortcutAction.SelectTab(AgentTab.Home)
        key == Key.Two -> DesktopAppShortcutAction.SelectTab(AgentTab.Files)
        key == Key.Three -> DesktopAppShortcutAction.SelectTab(AgentTab.Settings)
        else -> DesktopAppShortcutAction.None
    }
}

/**
 * Returns the parent route, or null for the three top-level tabs, which turns off Escape-back on
 * them.
 */
fun desktopBackRoute(route: AgentRoute): AgentRoute? =
    when (route) {
        AgentRoute.Home,
        AgentRoute.Files,
        AgentRoute.Settings -> null

        is AgentRoute.LiveHandoff -> AgentRoute.Home

        is AgentRoute.ScheduledTaskDetail -> AgentRoute.ScheduledTasks

        // Settings sub-pages all return to Settings. ScheduledTaskDetail returns to
        // ScheduledTasks, which in turn returns to Settings.
        AgentRoute.Memory,
        AgentRoute.BuddyCore,
        AgentRoute.ConnectedApps,
        AgentRoute.Capabilities,
        AgentRoute.Privacy,
        AgentRoute.Notifications,
        AgentRoute.AccountSkills,
        AgentRoute.ScheduledTasks,
        -> AgentRoute.Settings
    }

fun desktopHandleAppShortcut(
    event: KeyEvent,
    route: AgentRoute,
    onNewThread: () -> Unit,
    onFindThread: () -> Unit,
    onSelectTab: (AgentTab) -> Unit,
    onBack: () -> Unit,
): Boolean =
    when (
        val action = desktopAppShortcutAction(
            key = event.key,
            type = event.type,
            controlPressed = event.isCtrlPressed,
            metaPressed = event.isMetaPressed,
            shiftPressed = event.isShiftPressed,
            altPressed = event.isAltPressed,
            canGoBack = desktopBackRoute(route) != null,
        )
    ) {
        // Returning false leaves the key event unconsumed so other handlers can still receive it.
        DesktopAppShortcutAction.None -> false
        DesktopAppShortcutAction.NewThread -> {
            onNewThread()
            true
        }
        DesktopAppShortcutAction.FindThread -> {
            onFindThread()
            true
        }
        DesktopAppShortcutAction.Back -> {
            onBack()
            true
        }
        is DesktopAppShortcutAction.SelectTab -> {
            onSelectTab(action.tab)
            true
        }
    }
