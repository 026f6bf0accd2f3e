/*
 * Builds the desktop navigation rail as a composable exposed through `content`, drawn from
 * selection, session-switcher and thread-search values passed to the constructor. A weighted,
 * scrolling upper column stacks the wordmark, one row per AgentTab entry, the new-chat row, the
 * thread filter, the thread rows, then either the compact search menu or the show-all toggle, and
 * finally the empty and status messages. DesktopMoreMenu sits below that column. Every user action
 * leaves through a callback parameter, and the class holds only read-only properties, so new state
 * reaches the rail only through the values it is built with.
 */
package space.pritezo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import space.pritezo.app.data.BuddyThreadSummary
import space.pritezo.app.data.SessionSwitcherState
import space.pritezo.app.ui.home.HomeScreenCopy
import space.pritezo.app.ui.navigation.AgentTab

/**
 * Two thread lists arrive: filteredThreads feeds the filter's result count, Enter-to-open, the
 * compact search menu and the "No chats found." check, while visibleThreads is the list actually
 * drawn as rows. The `compact` flag switches between the full rail and the narrow rail, which
 * drops the labels, filter field and toggle and uses a search menu instead.
 */
internal class DesktopNavigationRenderer(
    private val compact: Boolean,
    private val selected: AgentTab,
    private val sessionSwitcher: SessionSwitcherState,
    private val filteredThreads: List<BuddyThreadSummary>,
    private val searchActive: Boolean,
    private val visibleThreads: List<BuddyThreadSummary>,
    private val showAllChats: Boolean,
    private val threadQuery: String,
    private val compactSearchExpanded: Boolean,
    private val darkTheme: Boolean,
    private val threadSearchFocusRequester: FocusRequester,
    private val onSelect: (AgentTab) -> Unit,
    private val onCreateSession: () -> Unit,
    private val onSelectSession: (String) -> Unit,
    private val onToggleTheme: () -> Unit,
    private val onSignOut: () -> Unit,
    private val onOpenDeveloperTools: (() -> Unit)?,
    private val onThreadQueryChange: (String) -> Unit,
    private val onThreadQueryClear: () -> Unit,
    private val onCompactSearchExpandedChange: (Boolean) -> Unit,
    private val onToggleShowAllChats: () -> Unit
) {
    /**
     * Picked once from darkTheme when the renderer is built, not from MaterialTheme, so the rail
     * colour can only change if the renderer is built again.
     */
    private val railColor = if (darkTheme) VxbeDesktopColors.nightRail else VxbeDesktopColors.railSurface

    /**
     * The colour scheme is read inside the lambda, so railEdge (outlineVariant at 42% alpha)
     * follows the theme of the composition that invokes `content`.
     */
    val content: @Composable () -> Unit = {
        val colorScheme = MaterialTheme.colorScheme
        val railEdge = colorScheme.outlineVariant.copy(alpha = 0.42f)
        Column(
            modifier = Modifier
                .width(desktopNavigationWidth(compact))
                .fillMaxHeight()
                .background(railColor)
                .drawBehind {
                    // One-pixel edge along the rail's trailing side.
                    val x = size.width - 0.5f
                    // The line is centred half a pixel in from the right edge so that the 1-pixel
                    // stroke lies fully inside the bounds instead of half outside them. Because
                    // drawBehind comes after background, the line is painted over the rail colour
                    // but under the children.
                    drawLine(
                        color = railEdge,
                        start = Offset(x, 0f),
                        end = Offset(x, size.height),
                        strokeWidth = 1f
                    )
                }
                .padding(
                    horizontal = if (compact) VxbeDesktopSpacing.tight else VxbeDesktopSpacing.controlInset,
                    vertical = VxbeDesktopSpacing.section
                ),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) gives this column all the height the more-menu leaves free, which keeps
            // the menu pinned to the bottom. verticalScroll lets a long thread list scroll inside
            // that space instead of pushing the menu out of view.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.tight)
            ) {
                DesktopWordmark(compact = compact)
                Spacer(Modifier.height(VxbeDesktopSpacing.controlInset))
                // Rows follow the enum's declaration order, and exactly one row is marked
                // selected, the one equal to `selected`.
                AgentTab.entries.forEach { destination ->
                    DesktopDestinationRow.Content(
                        compact = compact,
                        destination = destination,
                        selected = destination == selected,
                        onClick = { onSelect(destination) }
                    )
                }
                Spacer(Modifier.height(VxbeDesktopSpacing.controlInset))
                // The section label is shown only in the full rail; the uppercase conversion
                // happens at runtime on the literal.
                if (!compact) {
                    Text(
                        text = "Recent chats".uppercase(),
                        modifier = Modifier.padding(horizontal = VxbeDesktopSpacing.controlInset),
                        color = colorScheme.onSurfaceVariant.copy(alpha = 0.78f),
                        style = VxbeDesktopType.sectionLabel
                    )
                }
                // Disabled whenever sessionSwitcher.loading is true, the same rule applied to the
                // thread rows and the compact menu.
                DesktopNewThreadRow(
                    compact = compact,
                    enabled = !sessionSwitcher.loading,
                    onClick = onCreateSession
                )
                if (!compact) {
                    // Submitting opens the first filtered thread; with no matches, firstOrNull
                    // yields null and submit does nothing.
                    DesktopThreadFilterField(
                        query = threadQuery,
                        resultCount = filteredThreads.size,
                        focusRequester = threadSearchFocusRequester,
                        onQueryChange = onThreadQueryChange,
                        onSubmit = { filteredThreads.firstOrNull()?.let { onSelectSession(it.session.sessionId) } },
                        onClear = onThreadQueryClear
                    )
                }
                // A row is highlighted when its session id equals
                // sessionSwitcher.selectedSessionId.
                visibleThreads.forEach { thread ->
                    DesktopThreadRow.Content(
                        compact = compact,
                        thread = thread,
                        selected = thread.session.sessionId == sessionSwitcher.selectedSessionId,
                        enabled = !sessionSwitcher.loading,
                        onClick = { onSelectSession(thread.session.sessionId) }
                    )
                }
                if (compact) {
                    // Picking a session here first collapses the menu through
                    // onCompactSearchExpandedChange(false) and only then calls onSelectSession, so
                    // the menu closes as the selection is made.
                    CompactThreadSearchMenu.Content(
                        expanded = compactSearchExpanded,
                        query = threadQuery,
                        threads = filteredThreads,
                        resultCount = filteredThreads.size,
                        selectedSessionId = sessionSwitcher.selectedSessionId,
                        enabled = !sessionSwitcher.loading,
                        focusRequester = threadSearchFocusRequester,
                        onExpandedChange = { expanded -> onCompactSearchExpandedChange(expanded) },
                        onQueryChange = onThreadQueryChange,
                        onSelectSession = { sessionId ->
                            onCompactSearchExpandedChange(false)
                            onSelectSession(sessionId)
                        }
                    )
                } else if (!compact && !searchActive && sessionSwitcher.threads.size > RECENT_CHAT_COUNT) {
                    // The toggle appears only in the full rail, with no active search, and only
                    // when the total thread count, not the filtered count, is greater than
                    // RECENT_CHAT_COUNT.
                    Surface(
                        onClick = onToggleShowAllChats,
                        modifier = Modifier.fillMaxWidth(),
                        shape = VxbeDesktopShapes.navigationItem,
                        color = Color.Transparent,
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                    ) {
                        Row(
                            modifier = Modifier.padding(
                                horizontal = VxbeDesktopSpacing.controlInset,
                                vertical = VxbeDesktopSpacing.tight
                            ),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // No content description is set because the text beside the icon
                            // already labels the control.
                            Icon(
                                imageVector = Icons.Rounded.History,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp)
                            )
                            Spacer(Modifier.width(VxbeDesktopSpacing.controlInset))
                            // When collapsed, the label comes from HomeScreenCopy using the total
                            // number of threads in sessionSwitcher. When expanded, it offers to
                            // show fewer chats.
                            Text(
                                text = if (showAllChats) "Show fewer chats" else HomeScreenCopy.allChatsAction(sessionSwitcher.threads.size),
                                style = VxbeDesktopType.navigationLabel
                            )
                        }
                    }
                }
                // This notice shows only in the full rail while a search is active and matches
                // nothing. The status message after it is hidden in compact mode, because
                // takeUnless turns it into null there, and it is also skipped when
                // sessionSwitcher.message is null.
                if (!compact && searchActive && filteredThreads.isEmpty()) {
                    Text(
                        text = "No chats found.",
                        modifier = Modifier.padding(
                            horizontal = VxbeDesktopSpacing.controlInset,
                            vertical = VxbeDesktopSpacing.tight
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = VxbeDesktopType.interfaceMeta
                    )
                }
                (sessionSwitcher.message.takeUnless { compact })?.let { message ->
                    Text(
                        text = message,
                        modifier = Modifier.padding(
                            horizontal = VxbeDesktopSpacing.controlInset,
                            vertical = VxbeDesktopSpacing.micro
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = VxbeDesktopType.interfaceMeta
                    )
                }
            }
            // Placed outside the scrolling column, so theme, sign-out and the optional
            // developer-tools entry stay visible however many threads are listed.
            DesktopMoreMenu.Content(
                compact = compact,
                darkTheme = darkTheme,
                onToggleTheme = onToggleTheme,
                onSignOut = onSignOut,
                onOpenDeveloperTools = onOpenDeveloperTools
            )
        }
    }
}
