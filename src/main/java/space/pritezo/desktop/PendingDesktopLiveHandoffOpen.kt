/*
 * Immutable value pairing a view grant with a generation, a view identity and an interaction flag.
 */
package space.pritezo.desktop

import space.pritezo.app.data.LiveHandoffViewGrantModel

/**
 * As a data class, two instances compare equal only when all four fields match.
 */
internal data class PendingDesktopLiveHandoffOpen(
    val generation: Long,
    val viewIdentity: String,
    val grant: LiveHandoffViewGrantModel,
    val allowsUserInteraction: Boolean,
)
