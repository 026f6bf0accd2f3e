/*
 * Discards the captured visual attachment upload record through the renderer's attachment intake
 * when it runs as a suspend block, and ignores the scope argument.
 */
package space.pritezo.desktop

import kotlinx.coroutines.CoroutineScope
import space.pritezo.app.data.VisualAttachmentUploadRecord

internal class VisualAttachmentDiscard(
    private val renderer: VxbeDesktopAppRenderer,
    private val record: VisualAttachmentUploadRecord,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        renderer.attachmentIntake.discard(record)
    }
}
