/*
 * Serializable wrapper holding one SessionAttachmentDto under the attachment key.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateSessionAttachmentUploadResponseDto(
    val attachment: SessionAttachmentDto,
)
