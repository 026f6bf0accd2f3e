/*
 * JNA binding to the bundled WebView2 bridge library. Each create function returns a handle, or
 * null, which setBounds, setInteractive and closeAndRelease then take. Events come back through
 * the given callback together with its context pointer.
 */
package space.pritezo.desktop

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.WString

internal interface DesktopBrowserWebView2Native : Library {
    fun create(
        parentHandle: Pointer,
        entryUrl: WString,
        userDataDirectory: WString,
        interactive: Int,
        callback: DesktopBrowserWebView2EventCallback,
        callbackContext: Pointer?,
    ): Pointer?

    fun createYouTube(
        parentWindow: Pointer,
        accessUrl: WString,
        profileName: WString,
        callback: DesktopBrowserWebView2EventCallback,
        callbackContext: Pointer?,
    ): Pointer?

    fun createPerson(
        parentWindow: Pointer,
        url: WString,
        profileName: WString,
        onEvent: DesktopBrowserWebView2EventCallback,
        userData: Pointer?,
    ): Pointer?
    fun setBounds(
        handle: Pointer,
        width: Int,
        height: Int
    ): Int

    fun setInteractive(
        handle: Pointer,
        interactive: Int
    ): Int

    /**
     * Converts the flag with toNativeFlag and delegates to the Int overload.
     */
    fun setInteractive(
        handle: Pointer,
        interactive: Boolean,
    ): Int = setInteractive(handle, interactive.toNativeFlag())

    fun closeAndRelease(
        handle: Pointer,
        timeoutMilliseconds: Int
    ): Int

    fun runtimeAvailable(): Int
}
