/*
 * Holds a handoff view's generation and identity together with the native WebView2 interface,
 * handle and event callback.
 */
package space.pritezo.desktop

import com.sun.jna.Pointer

internal class ActiveDesktopLiveHandoffView(
    val generation: Long,
    val viewIdentity: String,
    val native: DesktopBrowserWebView2Native,
    val handle: Pointer,
    val callback: DesktopBrowserWebView2EventCallback
) {
    /**
     * Turns interaction off first and ignores any failure there, then returns true only if
     * closeAndRelease returns 1; any exception gives false.
     */
    fun close(): Boolean {
        runCatching { native.setInteractive(handle, false) }
        return runCatching { native.closeAndRelease(handle, DESKTOP_BROWSER_WEB_VIEW_2_CLOSE_TIMEOUT_MILLISECONDS) == 1 }.getOrDefault(false)
    }
}
