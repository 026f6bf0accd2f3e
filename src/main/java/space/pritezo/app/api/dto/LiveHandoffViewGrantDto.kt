/*
 * Serializable grant for viewing a live handoff, where hostname and title may be absent.
 */
package space.pritezo.app.api.dto

import kotlinx.serialization.Serializable

/**
 * When hostname or title are missing from the input, they decode as null.
 */
@Serializable
data class LiveHandoffViewGrantDto(
    val handoffId: String,
    val surface: String,
    val accessUrl: String,
    val viewUrlMustOpenBy: String,
    val mode: String,
    val hostname: String? = null,
    val title: String? = null,
)
