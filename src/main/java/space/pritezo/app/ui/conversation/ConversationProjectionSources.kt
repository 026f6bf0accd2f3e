/*
 * Groups the inputs a conversation projection reads into one value: the session snapshot, actions
 * looked up by id, traced turn ids, receipt placement, day markers and earlier presentation ids
 * keyed by message id.
 */
package space.pritezo.app.ui.conversation

import space.pritezo.app.data.RunningActionModel
import space.pritezo.app.data.SessionSnapshot
import space.pritezo.app.ui.model.ChatEntry
import space.pritezo.app.ui.state.ConversationReceiptPlacement

/**
 * As a data class, two instances compare equal and hash alike whenever every field is equal, with
 * the maps and set compared by their contents.
 */
internal data class ConversationProjectionSources(
    val snapshot: SessionSnapshot,
    val actionsById: Map<String, RunningActionModel>,
    val tracedTurnIds: Set<String>,
    val receiptPlacement: ConversationReceiptPlacement,
    val dayMarkers: Map<String, ChatEntry.DayMarker>,
    val previousBuddyPresentationIdsByServerMessageId: Map<String, String?>,
    val previousWorkTracePresentationIdsByOwnerMessageId: Map<String, String>,
)
