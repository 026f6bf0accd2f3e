/*
 * Holds one task artifact's metadata as a record that kotlinx.serialization can encode and decode.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Decoding requires the six non-null strings, while the five nullable fields default to null when
 * absent from input.
 */
@Serializable
data class TaskArtifactDto(
    val artifactId: String,
    val taskId: String,
    val kind: String,
    val title: String,
    val createdAt: String,
    val delivery: String,
    val byteSize: Long? = null,
    val mimeType: String? = null,
    val previewText: String? = null,
    val downloadPath: String? = null,
    val externalUrl: String? = null,
)
