/*
 * Groups local chat entries under an id with nullable session and owner ids, plus canonical
 * message and turn ids that default to null.
 */
package space.pritezo.app.ui.state

import space.pritezo.app.ui.model.ChatEntry

internal data class PendingLocalHandoff(
    val id: String,
    val sessionId: String?,
    val ownerMessageId: String?,
    val localEntries: List<ChatEntry>,
    val canonicalMessageId: String? = null,
    val canonicalTurnId: String? = null,
)
