/*
 * Flags for loading earlier conversation history; all three start false.
 */
package space.pritezo.app.data

data class ConversationHistoryState(
    val canLoadEarlier: Boolean = false,
    val loading: Boolean = false,
    val loadFailed: Boolean = false,
)
