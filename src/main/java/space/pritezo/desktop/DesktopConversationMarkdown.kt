/*
 * Pairs conversation entries with their markdown states, keyed by string.
 */
package space.pritezo.desktop

import com.mikepenz.markdown.model.State
import space.pritezo.app.ui.model.ChatEntry

internal data class DesktopConversationMarkdown(
    val conversation: List<ChatEntry>,
    val states: Map<String, State>,
)
