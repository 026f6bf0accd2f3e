/*
 * Holds a native browser view handle and its callback. Close releases the handle within a timeout
 * and ignores any failure.
 */
package space.pritezo.desktop

import com.sun.jna.Pointer

internal class DesktopPersonBrowserActiveView(
    val native: DesktopBrowserWebView2Native,
    val handle: Pointer,
    val callback: DesktopBrowserWebView2EventCallback,
) {
    fun close() {
        runCatching { native.closeAndRelease(handle, DESKTOP_PERSON_BROWSER_CLOSE_TIMEOUT_MILLIS) }
    }
}
