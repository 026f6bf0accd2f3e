package space.pritezo.desktop

import java.util.concurrent.CancellationException

internal suspend fun copyDesktopText(
    text: String,
    writeToClipboard: suspend (String) -> Unit,
    onCopied: () -> Unit
) {
    val writeSucceeded = try {
        writeToClipboard(text)
        true
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        false
    }
    if (!writeSucceeded) return

    try {
        onCopied()
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        // The text is already on the clipboard; a failing callback is ignored.
    }
}
