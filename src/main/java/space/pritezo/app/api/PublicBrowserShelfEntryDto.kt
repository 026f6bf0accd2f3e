/*
 * Serializable shelf entry with six string fields; the saved and expiry times stay unparsed text
 * here.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class PublicBrowserShelfEntryDto(
    val id: String,
    val label: String,
    val address: String,
    val savedAt: String,
    val expiresAt: String,
    val reason: String,
)
