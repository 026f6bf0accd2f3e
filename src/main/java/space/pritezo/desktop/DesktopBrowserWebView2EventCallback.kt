/*
 * JNA callback type through which native code reports events along with a context pointer.
 */
package space.pritezo.desktop

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal fun interface DesktopBrowserWebView2EventCallback : Callback {
    fun invoke(context: Pointer?, event: Int, detail: Int)
}
