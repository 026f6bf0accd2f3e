/*
 * Serializable saved workspace for one account: the selected session, and each session's
 * conversation workspace keyed by session id.
 */
package space.pritezo.desktop

import kotlinx.serialization.Serializable

@Serializable
internal data class DesktopWorkspaceRecord(
    val accountId: String,
    val selectedSessionId: String? = null,
    val conversations: Map<String, DesktopConversationWorkspace> = emptyMap(),
)
