/*
 * Holds mutable scroll and follow state for the desktop list; each var is Compose state, so writes
 * recompose readers.
 */
package space.pritezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import space.pritezo.app.ui.model.ChatEntry

internal class DesktopConversationListState(
    initialLatestEntry: ChatEntry?,
) {
    var skipRestoration by mutableStateOf(false)
    var persistPosition by mutableStateOf(false)
    var initialConversationSettled by mutableStateOf(false)
    /**
     * Starts from the constructor's entry, which may be null.
     */
    var previousLatestEntry by mutableStateOf(initialLatestEntry)
    // The reader starts out following the newest entry.
    var readerFollowingLatest by mutableStateOf(true)
    var programmaticFollowInProgress by mutableStateOf(false)
    /**
     * A plain set, so adding ids triggers no recomposition.
     */
    val seenEntryIds = mutableSetOf<String>()
}
