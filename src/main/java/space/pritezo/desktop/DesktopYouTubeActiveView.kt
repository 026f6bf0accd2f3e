/*
 * Holds one live native web view with its generation and event callback; close releases the handle
 * with a timeout and drops any failure.
 */
package space.pritezo.desktop

import com.sun.jna.Pointer

internal class DesktopYouTubeActiveView(
    val generation: Long,
    val native: DesktopBrowserWebView2Native,
    val handle: Pointer,
    val callback: DesktopBrowserWebView2EventCallback,
) {
    fun close() {
        runCatching { native.closeAndRelease(handle, DESKTOP_YOUTUBE_CLOSE_TIMEOUT_MILLISECONDS) }
    }
}
