/*
 * Carries one kept browser tab's reference, label, state and timestamps as a serializable transfer
 * object.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * When decoding, address, keptAt and closeRequestedAt may be absent and become null; the other
 * four fields are required.
 */
@Serializable
data class PublicKeptBrowserTabDto(
    val ref: String,
    val label: String,
    val address: String? = null,
    val state: String,
    val keptAt: String? = null,
    val idleSince: String,
    val closeRequestedAt: String? = null,
)
