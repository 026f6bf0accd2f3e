package space.pritezo.app.data

import kotlin.time.Instant

/** A validated view grant for a live handoff. */
data class LiveHandoffViewGrantModel(
    val handoffId: String,
    val surface: String,
    val accessUrl: String,
    val viewUrlMustOpenBy: Instant,
    val mode: String,
    val hostname: String?,
    val title: String?,
)
