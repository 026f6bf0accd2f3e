/*
 * Reports the file's size and streams its bytes as the body of a visual artifact upload.
 */
package space.pritezo.desktop

import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toByteReadChannel
import space.pritezo.app.api.VisualArtifactUploadBody
import java.nio.file.Files
import java.nio.file.Path

/**
 * Upload body that streams a prepared visual artifact file from disk.
 */
internal class DesktopPreparedVisualUploadBody(
    private val path: Path,
) : VisualArtifactUploadBody {
    /**
     * The size is read once, when the body is built.
     */
    override val byteSize: Long = Files.size(path)

    override fun toOutgoingContent(): OutgoingContent =
        object : OutgoingContent.ReadChannelContent() {
            override val contentLength: Long = byteSize

            // Each call opens a new input stream, so the body can be read more than once.
            override fun readFrom(): ByteReadChannel = Files.newInputStream(path).toByteReadChannel()
        }
}
