/*
 * Pairs a list of local chat entries with one system notice entry.
 */
package space.pritezo.app.ui.state

import space.pritezo.app.ui.model.ChatEntry

internal data class QueuedSendPresentation(
    val localEntries: List<ChatEntry>,
    val notice: ChatEntry.SystemNotice,
)
