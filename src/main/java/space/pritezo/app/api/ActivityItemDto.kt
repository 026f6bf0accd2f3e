package space.pritezo.app.api

import kotlinx.serialization.Serializable

// Activity item DTO.
@Serializable
data class ActivityItemDto(
    val activityItemId: String,
    val sessionId: String,
    val at: String,
    val kind: String,
    val label: String,
    val summary: String? = null,
    val skillId: String? = null,
    val sourceTurnId: String? = null,
)
