/*
 * Serializable request describing a session attachment upload; title and byteSize default to null
 * when absent.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateSessionAttachmentUploadRequestDto(
    val sessionId: String,
    val sourceKind: String,
    val kind: String,
    val title: String? = null,
    val mimeType: String,
    val byteSize: Long? = null,
    val idempotencyKey: String,
)
