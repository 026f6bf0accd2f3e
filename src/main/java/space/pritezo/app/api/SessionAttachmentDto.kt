/*
 * A serializable record for one attachment of a session, with its size in bytes and its status and
 * creation time kept as plain strings.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class SessionAttachmentDto(
    val sessionAttachmentId: String,
    val sessionId: String,
    val sourceKind: String,
    val kind: String,
    val title: String,
    val mimeType: String,
    val byteSize: Long,
    val status: String,
    val createdAt: String,
)
