/*
 * Renders a "More" control for a desktop navigation area: a full-width clickable row that opens a
 * dropdown offering a theme toggle, an optional developer tools entry and sign out. Content holds
 * the only state, whether the menu is expanded, passing Trigger a callback that sets it and Items
 * its current value. Each menu action is wrapped to collapse the menu before calling the caller's
 * callback, so picking an entry also closes the menu.
 */
package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object DesktopMoreMenu {
    @Composable
    fun Content(
        compact: Boolean,
        darkTheme: Boolean,
        onToggleTheme: () -> Unit,
        onSignOut: () -> Unit,
        onOpenDeveloperTools: (() -> Unit)?,
    ) {
        // Reset to closed whenever Content leaves composition; Trigger sets it true, while
        // dismissal and every wrapped action set it false.
        var expanded by remember { mutableStateOf(value = false) }
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Unkeyed remember keeps a single lambda instance across recompositions, so Trigger
            // does not get a new onClick each time expanded changes.
            val openMenu = remember { { expanded = true } }
            Trigger(compact = compact, onClick = openMenu)
            val closeMenu = remember { { expanded = false } }
            // Keyed on onToggleTheme so a changed callback replaces the wrapper instead of a stale
            // one being kept; the menu is closed before the callback runs.
            val toggleTheme = remember(onToggleTheme) {
                {
                    expanded = false
                    onToggleTheme()
                }
            }
            val signOut = remember(onSignOut) {
                {
                    expanded = false
                    onSignOut()
                }
            }
            // A null callback stays null, which makes Items leave out the developer tools entry;
            // otherwise it gets the same close-then-call wrapper.
            val openDeveloperTools = remember(onOpenDeveloperTools) {
                onOpenDeveloperTools?.let {
                    {
                        expanded = false
                        it()
                    }
                }
            }
            // Placed in the same Box as Trigger, so the dropdown is positioned relative to that
            // Box, from its top start.
            Items(
                expanded = expanded,
                darkTheme = darkTheme,
                onDismiss = closeMenu,
                onToggleTheme = toggleTheme,
                onSignOut = signOut,
                onOpenDeveloperTools = openDeveloperTools,
            )
        }
    }

    @Composable
    private fun Trigger(compact: Boolean, onClick: () -> Unit) {
        Surface(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            shape = VxbeDesktopShapes.navigationItem,
            color = Color.Transparent,
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ) {
            // In compact mode only the icon shows, centred; otherwise the icon and label line up
            // from the start edge.
            Row(
                modifier = Modifier.padding(
                    horizontal = VxbeDesktopSpacing.controlInset,
                    vertical = VxbeDesktopSpacing.tight,
                ),
                horizontalArrangement = if (compact) Arrangement.Center else Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In compact mode there is no visible label, so the icon carries the "More"
                // description; otherwise it is null so the label is not announced twice.
                Icon(
                    imageVector = Icons.Rounded.MoreHoriz,
                    contentDescription = if (compact) "More" else null,
                    modifier = Modifier.size(20.dp),
                )
                if (!compact) {
                    Spacer(Modifier.width(VxbeDesktopSpacing.controlInset))
                    Text(
                        text = "More",
                        style = VxbeDesktopType.navigationLabel,
                    )
                }
            }
        }
    }

    @Composable
    private fun Items(
        expanded: Boolean,
        darkTheme: Boolean,
        onDismiss: () -> Unit,
        onToggleTheme: () -> Unit,
        onSignOut: () -> Unit,
        onOpenDeveloperTools: (() -> Unit)?,
    ) {
        // A dismiss request, such as a click outside, only closes the menu; 208.dp is a minimum
        // width, so longer labels can widen it.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismiss,
            modifier = Modifier.widthIn(min = 208.dp),
        ) {
            // Label and icon name the theme the click switches to: with darkTheme true it reads
            // "Use light theme" beside the light-mode icon.
            DropdownMenuItem(
                text = {
                    Text(
                        text = if (darkTheme) "Use light theme" else "Use dark theme",
                        style = VxbeDesktopType.interfaceBody,
                    )
                },
                onClick = onToggleTheme,
                leadingIcon = {
                    Icon(
                        imageVector = if (darkTheme) Icons.Rounded.LightMode else Icons.Rounded.DarkMode,
                        contentDescription = null,
                    )
                },
            )
            // Shown only when a developer tools callback was provided, between the theme and sign
            // out entries.
            onOpenDeveloperTools?.let {
            DropdownMenuItem(
                text = {
                    Text(
                        "Developer tools",
                        style = VxbeDesktopType.interfaceMeta
                    )
                },
                onClick = it,
                leadingIcon = {
                    Icon(Icons.Rounded.BugReport, null)
                },
            )
            }
            // Always the last entry; its onClick is the wrapper that closes the menu before
            // signing out.
            DropdownMenuItem(
                text = {
                    Text(
                        "Sign out",
                        style = VxbeDesktopType.interfaceMeta
                    )
                },
                onClick = onSignOut,
                leadingIcon = {
                    Icon(Icons.AutoMirrored.Rounded.Logout, null)
                },
            )
        }
    }
}
