package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Outcome-watch probe-survival signal: how many checks have passed and since
 * when. `count` is required on the wire; `since` may be omitted.
 */
@Serializable
data class OutcomeWatchChecksSinceDto(
    val count: Int,
    val since: String? = null,
)
