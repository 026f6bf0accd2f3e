package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Lightweight client context attached to task submissions.
 */
@Serializable
data class TaskClientContextDto(
    val source: String = "typed",
    val locale: String? = null,
    val timezone: String? = null,
    val clientRequestId: String? = null,
    val idempotencyKey: String? = null,
)
