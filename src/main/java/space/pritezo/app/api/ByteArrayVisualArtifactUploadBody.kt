/*
 * Exposes a held byte array as an upload body; its Ktor outgoing content returns that same array
 * and declares its length from byteSize.
 */
package space.pritezo.app.api

import io.ktor.http.content.OutgoingContent

/**
 * In-memory [VisualArtifactUploadBody].
 *
 * @property bytes Raw upload payload.
 */
class ByteArrayVisualArtifactUploadBody(
    private val bytes: ByteArray,
) : VisualArtifactUploadBody {
    override val byteSize: Long
        get() = bytes.size.toLong()

    override fun toOutgoingContent(): OutgoingContent {
        return object : OutgoingContent.ByteArrayContent() {
            /**
             * Taken from the array size, so a 1024-byte payload declares 1024.
             */
            override val contentLength: Long
                get() = byteSize

            override fun bytes(): ByteArray = bytes
        }
    }
}
