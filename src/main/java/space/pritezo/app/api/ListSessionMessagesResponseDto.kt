package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Defaults let a response missing messages or cursors decode as an empty page.
 */
@Serializable
data class ListSessionMessagesResponseDto(
    val messages: List<BuddyMessageDto> = emptyList(),
    /** Pagination cursor for the next page, or null */
    val nextCursor: String? = null,
    /** Cursor for loading older messages, or null */
    val olderCursor: String? = null,
)
