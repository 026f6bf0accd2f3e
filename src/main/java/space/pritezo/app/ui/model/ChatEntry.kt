/*
 * Defines the closed set of row kinds a chat transcript can hold, each an immutable data class
 * carrying a shared id plus its own display fields.
 */
package space.pritezo.app.ui.model

import space.pritezo.app.data.BuddyMessageWebSourceModel
import space.pritezo.app.data.PendingInteractionModel
import space.pritezo.app.ui.media.ThreadMediaAttachment

/**
 * Being sealed, a when over ChatEntry can cover all six kinds without an else branch.
 */
sealed interface ChatEntry {
    val id: String

    /**
     * Only id and text are required; every other field defaults to empty, false or null.
     */
    data class FromBuddy(
        override val id: String,
        val text: String,
        val streaming: Boolean = false,
        val ticker: BuddyTicker? = null,
        val receiptId: String? = null,
        val timeLabel: String? = null,
        val media: List<ThreadMediaAttachment> = emptyList(),
        val voiceMessageUnavailable: Boolean = false,
        val savedFiles: List<SavedItem> = emptyList(),
        val liveProjection: Boolean = false,
        val liveRequestId: String? = null,
        val serverMessageId: String? = null,
        val webSources: List<BuddyMessageWebSourceModel> = emptyList(),
    ) : ChatEntry

    /**
     * Unlike FromBuddy, ticker here is required rather than nullable.
     */
    data class BuddyWorkTrace(
        override val id: String,
        val ticker: BuddyTicker,
        val ownerMessageId: String? = null,
        val liveProjection: Boolean = false,
        val liveRequestId: String? = null,
    ) : ChatEntry

    /**
     * The types allow primaryInteractionId to be null even when interactions is non-empty.
     */
    data class PendingInteractionCard(
        override val id: String,
        val interactions: List<PendingInteractionModel>,
        val primaryInteractionId: String?,
    ) : ChatEntry

    data class FromYou(
        override val id: String,
        val text: String,
        val timeLabel: String? = null,
        val turnId: String? = null,
        val media: List<ThreadMediaAttachment> = emptyList(),
        val serverMessageId: String? = null,
    ) : ChatEntry

    /**
     * The three action fields are separately nullable, and resolved starts false.
     */
    data class SystemNotice(
        override val id: String,
        val text: String,
        val actionLabel: String? = null,
        val actionId: String? = null,
        val actionKind: SystemNoticeActionKind? = null,
        val resolved: Boolean = false,
        val turnId: String? = null,
    ) : ChatEntry

    /**
     * Carries only an id and a label, with no defaults.
     */
    data class DayMarker(
        override val id: String,
        val label: String,
    ) : ChatEntry
}
