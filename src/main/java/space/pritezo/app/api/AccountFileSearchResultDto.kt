/*
 * Serializable list of file search items, plus an optional cursor defaulting to null.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
public data class AccountFileSearchResultDto(
    val files: List<AccountFileSearchItemDto>,
    val nextCursor: String? = null,
)
