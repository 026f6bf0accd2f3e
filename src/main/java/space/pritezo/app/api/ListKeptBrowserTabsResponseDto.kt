/*
 * Holds decoded kept tabs and shelf entries; either list decodes empty when its field is absent.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ListKeptBrowserTabsResponseDto(
    val tabs: List<PublicKeptBrowserTabDto> = emptyList(),
    val shelf: List<PublicBrowserShelfEntryDto> = emptyList(),
)
