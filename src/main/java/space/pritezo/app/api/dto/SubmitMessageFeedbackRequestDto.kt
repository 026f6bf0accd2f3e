/*
 * Feedback request body; note defaults to null, so JSON input may omit it.
 */
package space.pritezo.app.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SubmitMessageFeedbackRequestDto(
    val verdict: String,
    val note: String? = null,
    val consentConfirmed: Boolean,
)
