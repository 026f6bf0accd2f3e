/*
 * Builds the desktop side navigation. DesktopNavigation keeps local UI state: whether all chats
 * are shown, the search query, whether the compact search is expanded, and the last search request
 * it acted on. From that state it derives the thread list to show, then passes the lists and
 * state-setting callbacks to DesktopNavigationRenderer, whose content() draws them. Plain helpers
 * pick each thread's icon and origin text from its email or text flags, filter threads by title,
 * and give the rail width for each mode. Smaller composables draw the wordmark, the search field
 * with its result count, and the new-thread row.
 */
package space.pritezo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.MailOutline
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import space.pritezo.app.data.BuddyThreadSummary
import space.pritezo.app.data.SessionSwitcherState
import space.pritezo.app.ui.navigation.AgentTab

/**
 * Caps the list when no search is active and showAllChats is false, so with five threads only the
 * first three appear.
 */
internal const val RECENT_CHAT_COUNT = 3
private const val DESKTOP_THREAD_SEARCH_PLACEHOLDER = "Find a chat"
private const val DESKTOP_THREAD_SEARCH_DESCRIPTION = "Find a chat"
private const val DESKTOP_THREAD_SEARCH_CLEAR_DESCRIPTION = "Clear search"
private const val DESKTOP_NO_THREAD_MATCHES_COPY = "No chats found."

@Composable
fun DesktopNavigation(compact: Boolean, selected: AgentTab, sessionSwitcher: SessionSwitcherState, threadSearchRequestId: Int, darkTheme: Boolean, onSelect: (AgentTab) -> Unit, onCreateSession: () -> Unit, onSelectSession: (String) -> Unit, onToggleTheme: () -> Unit, onSignOut: () -> Unit, onOpenDeveloperTools: (() -> Unit)? = null) {
    // These values are remembered, so they survive recomposition but reset when this composable
    // leaves the composition.
    var showAllChats by remember { mutableStateOf(false) }
    var threadQuery by remember { mutableStateOf("") }
    var compactSearchExpanded by remember { mutableStateOf(false) }
    // Starts at 0, so only positive request ids can ever be treated as new.
    var lastHandledThreadSearchRequestId by remember { mutableStateOf(0) }
    val threadSearchFocusRequester = remember { FocusRequester() }
    // Recomputed on every recomposition. A blank query returns the full thread list unchanged.
    val filteredThreads = desktopFilterThreads(sessionSwitcher.threads, threadQuery)
    val isSearching = threadQuery.isNotBlank()
    // Search takes priority over showAllChats. With the query "plan" and showAllChats false, every
    // matching thread is shown, not just three.
    val visibleThreads = when {
        isSearching -> filteredThreads
        showAllChats -> sessionSwitcher.threads
        else -> sessionSwitcher.threads.take(RECENT_CHAT_COUNT)
    }
    // Each new search request is handled once: expand the compact search or focus the field.
    LaunchedEffect(threadSearchRequestId, compact) {
        // The effect restarts whenever compact changes. This guard keeps an already handled id
        // from acting again. For example, if id 2 was handled, switching layouts reruns the effect
        // with 2 and it returns at once.
        if (threadSearchRequestId <= 0 || threadSearchRequestId <= lastHandledThreadSearchRequestId) return@LaunchedEffect
        lastHandledThreadSearchRequestId = threadSearchRequestId
        // In compact mode only the expansion flag is set. Focus is requested directly only in the
        // wide layout.
        if (compact) {
            compactSearchExpanded = true
        } else {
            threadSearchFocusRequester.requestFocus()
        }
    }
    // The lambdas write back into the remembered state. Each change recomposes this function,
    // which recomputes filteredThreads and visibleThreads before rendering again.
    DesktopNavigationRenderer(compact = compact, selected = selected, sessionSwitcher = sessionSwitcher, filteredThreads = filteredThreads, searchActive = isSearching, visibleThreads = visibleThreads, showAllChats = showAllChats, threadQuery = threadQuery, compactSearchExpanded = compactSearchExpanded, darkTheme = darkTheme, threadSearchFocusRequester = threadSearchFocusRequester, onSelect = onSelect, onCreateSession = onCreateSession, onSelectSession = onSelectSession, onToggleTheme = onToggleTheme, onSignOut = onSignOut, onOpenDeveloperTools = onOpenDeveloperTools, onThreadQueryChange = { threadQuery = it }, onThreadQueryClear = { threadQuery = "" }, onCompactSearchExpandedChange = { compactSearchExpanded = it }, onToggleShowAllChats = { showAllChats = !showAllChats }).content()
}

@Composable
internal fun DesktopWordmark(compact: Boolean) {
    // Compact mode centres the mark with a fixed 9dp inset. The wide layout aligns it to the start
    // and adds the text wordmark after a spacer.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = if (compact) 9.dp else VxbeDesktopSpacing.tight), horizontalArrangement = if (compact) Arrangement.Center else Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        VxbeFlowMark(Modifier.size(if (compact) 38.dp else 40.dp), "VXBE")
        if (!compact) {
            Spacer(Modifier.width(VxbeDesktopSpacing.controlInset))
            VxbeWordmark(Modifier.width(82.dp), "VXBE")
        }
    }
}

/**
 * Compact rail is 72dp wide; the full panel is 248dp.
 */
fun desktopNavigationWidth(compact: Boolean): Dp = if (compact) 72.dp else 248.dp

/**
 * The when has no else branch, so adding an AgentTab value will not compile until it is given an
 * icon here.
 */
internal val AgentTab.desktopIcon: ImageVector
    get() = when (this) {
        AgentTab.Home -> Icons.Rounded.ChatBubbleOutline
        AgentTab.Files -> Icons.Rounded.FolderOpen
        AgentTab.Settings -> Icons.Rounded.Settings
    }

/**
 * Email is checked before text, so a thread with both flags reads as started by email. Threads
 * with neither flag get null.
 */
fun desktopThreadOriginLine(thread: BuddyThreadSummary): String? =
    when {
        thread.isEmailCreated -> "This conversation started by email"
        thread.isTextCreated -> "This conversation started by text"
        else -> null
    }

/**
 * Uses the same email-then-text priority as desktopThreadOriginLine, so the icon and the origin
 * text always agree.
 */
fun desktopThreadIcon(thread: BuddyThreadSummary): ImageVector =
    when {
        thread.isEmailCreated -> Icons.Rounded.MailOutline
        thread.isTextCreated -> Icons.Rounded.Sms
        else -> Icons.Rounded.ChatBubbleOutline
    }
/**
 * Returns the origin line as is, so the meta line is null for threads with neither flag.
 */
fun desktopThreadMetaLine(thread: BuddyThreadSummary): String? = desktopThreadOriginLine(thread)

/**
 * Trims the query, then does a case-insensitive substring match on the session title. For example,
 * " Plan " matches "Weekly planning". An empty or all-space query returns the same list instance.
 */
fun desktopFilterThreads(threads: List<BuddyThreadSummary>, query: String): List<BuddyThreadSummary> {
    val normalizedQuery = query.trim()
    if (normalizedQuery.isEmpty()) return threads
    return threads.filter { it.session.title.contains(normalizedQuery, ignoreCase = true) }
}

@Composable
internal fun DesktopThreadFilterField(
    query: String, resultCount: Int, focusRequester: FocusRequester,
    onQueryChange: (String) -> Unit, onSubmit: () -> Unit, onClear: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = VxbeDesktopSpacing.controlInset)) {
        Row(Modifier.fillMaxWidth().padding(vertical = VxbeDesktopSpacing.tight), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(imageVector = Icons.Rounded.Search, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f))
            Spacer(Modifier.width(VxbeDesktopSpacing.tight))
            // Enter submits only when resultCount is above zero. onClear is also passed as the
            // dismiss action, so dismissing the field empties the query.
            BasicTextField(value = query, onValueChange = onQueryChange, modifier = Modifier.weight(1f).focusRequester(focusRequester).desktopFormKeys(enterBehavior = DesktopFormEnterBehavior.Submit, submitEnabled = resultCount > 0, onSubmit = onSubmit, onDismiss = onClear), singleLine = true, textStyle = VxbeDesktopType.navigationLabel.copy(color = MaterialTheme.colorScheme.onSurface), cursorBrush = SolidColor(MaterialTheme.colorScheme.primary), decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only while the query is empty. inner() is drawn after
                    // it, so the typed text and cursor sit on top.
                    if (query.isEmpty()) {
                        Text(DESKTOP_THREAD_SEARCH_PLACEHOLDER, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f), style = VxbeDesktopType.navigationLabel)
                    }
                    inner()
                }
            })
            // The clear button uses isNotEmpty while the count line below uses isNotBlank. A query
            // of two spaces therefore shows the clear button but no result count.
            if (query.isNotEmpty()) {
                IconButton(onClick = onClear, modifier = Modifier.size(20.dp)) {
                    Icon(imageVector = Icons.Rounded.Close, contentDescription = DESKTOP_THREAD_SEARCH_CLEAR_DESCRIPTION)
                }
            }
        }
        // A hairline rule under the input row stands in for a text field border.
        Box(Modifier.fillMaxWidth().height(VxbeDesktopSpacing.hairline).background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)))
        if (query.isNotBlank()) {
            Text(text = desktopThreadSearchResultCopy(resultCount), color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.78f), style = VxbeDesktopType.interfaceMeta, modifier = Modifier.padding(top = VxbeDesktopSpacing.micro))
        }
    }
}

/**
 * Singular only for exactly one. For example, 0 gives "0 chats", 1 gives "1 chat", and 4 gives "4
 * chats".
 */
private fun desktopThreadSearchResultCopy(count: Int): String =
    if (count == 1) "1 chat" else "$count chats"

@Composable
internal fun DesktopNewThreadRow(compact: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The Surface is transparent and only supplies the shape and click handling. When enabled is
    // false, onClick is not invoked.
    Surface(
        modifier = Modifier
            .fillMaxWidth(),
        shape = VxbeDesktopShapes.navigationItem,
        color = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onSurface,
        onClick = onClick, enabled = enabled
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = if (compact) VxbeDesktopSpacing.controlInset else VxbeDesktopSpacing.controlInset,
                vertical = VxbeDesktopSpacing.tight
            ),
            horizontalArrangement = if (compact) Arrangement.Center else Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The content description is set only in compact mode, where no "New thread" text
            // label is drawn beside the icon.
            Icon(
                imageVector = Icons.Rounded.Add,
                contentDescription = if (compact) "New thread" else null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            if (!compact) {
                Spacer(Modifier.width(VxbeDesktopSpacing.controlInset))
                Text("New thread", style = VxbeDesktopType.navigationLabel)
            }
        }
    }
}
