/*
 * Serializable status of a video playback copy: a state string and an optional size.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * A missing byteSize field decodes as null through its default.
 */
@Serializable
data class VideoPlaybackCopyStatusDto(
    val state: String,
    val byteSize: Long? = null,
)
