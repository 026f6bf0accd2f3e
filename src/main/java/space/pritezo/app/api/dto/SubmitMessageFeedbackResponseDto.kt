/*
 * Serializable response to a feedback submission that carries one boolean field, recorded.
 */
package space.pritezo.app.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SubmitMessageFeedbackResponseDto(
    val recorded: Boolean,
)
