package space.pritezo.app.api

import io.ktor.http.content.OutgoingContent

/**
 * Upload body for a visual artifact, with its size in bytes and its content as [OutgoingContent].
 */
interface VisualArtifactUploadBody {
    /**
     * Long, so sizes beyond Int's roughly 2 GiB limit fit.
     */
    val byteSize: Long
    fun toOutgoingContent(): OutgoingContent
}
