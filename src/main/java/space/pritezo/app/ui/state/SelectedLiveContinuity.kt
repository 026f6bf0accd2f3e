/*
 * Pairs a possibly absent session id with its live continuity status.
 */
package space.pritezo.app.ui.state

import space.pritezo.app.data.LiveSessionContinuityStatus

internal data class SelectedLiveContinuity(
    val sessionId: String?,
    val status: LiveSessionContinuityStatus,
)
