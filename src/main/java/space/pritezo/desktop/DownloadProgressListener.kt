/*
 * Turns download progress callbacks into Downloading states, publishing only when the whole
 * percentage changes. The shared IntRef keeps the last published percent between calls.
 */
package space.pritezo.desktop

import io.ktor.client.content.ProgressListener
import kotlin.jvm.internal.Ref

internal class DownloadProgressListener(
    private val expectedBytes: Long?,
    private val lastShownPercent: Ref.IntRef,
    private val manager: DesktopUpdateManager,
    private val manifest: DesktopUpdateManifest,
) : ProgressListener {
    override suspend fun onProgress(bytesSentTotal: Long, contentLength: Long?) {
        // The manifest's expected size takes precedence over the response length. With neither,
        // progress is unknown and nothing is published.
        val denominator = expectedBytes ?: contentLength ?: return
        val progress = (bytesSentTotal.toDouble() / denominator.toDouble()).coerceIn(0.0, 1.0)
        // For example, 512 of 2048 bytes gives 0.25, so 25. The state still carries the exact
        // fraction.
        val percent = (progress * 100).toInt()
        if (percent != lastShownPercent.element) {
            lastShownPercent.element = percent
            manager.mutableState.value = DesktopUpdateState.Downloading(manifest.version, progress.toFloat())
        }
    }
}
