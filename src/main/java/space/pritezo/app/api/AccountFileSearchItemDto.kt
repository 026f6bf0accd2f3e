/*
 * Holds one file search result for an account, with five required fields and six optional ones
 * that default to null.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding accept input that lacks any of the optional fields.
 */
@Serializable
data class AccountFileSearchItemDto(
    val fileReference: String,
    val source: String,
    val title: String,
    val mimeType: String,
    val byteSize: Long,
    val updatedAt: String? = null,
    val artifactId: String? = null,
    val artifactSessionId: String? = null,
    val conversationId: String? = null,
    val resumeCursor: String? = null,
    val ordered: Boolean? = null
)
