/*
 * A kotlinx-serializable record of two strings: an attachment id and its deletion status.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class DeleteSessionAttachmentResponseDto(
    val attachmentId: String,
    val deletionStatus: String,
)
