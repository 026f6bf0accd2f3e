package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Веб-источник ассистента.
 */
@Serializable
data class BuddyMessageWebSourceDto(
    val url: String,
    val title: String? = null,
)
