/*
 * Groups kept browser tabs and shelf entries with an optional closing reference and message; a
 * message counts as an error unless marked otherwise.
 */
package space.pritezo.app.data

import space.pritezo.app.api.PublicBrowserShelfEntryDto
import space.pritezo.app.api.PublicKeptBrowserTabDto

data class KeptBrowserTabsContent(
    val tabs: List<PublicKeptBrowserTabDto> = emptyList(),
    val shelf: List<PublicBrowserShelfEntryDto> = emptyList(),
    val closingRef: String? = null,
    val message: String? = null,
    val messageIsError: Boolean = true,
)
