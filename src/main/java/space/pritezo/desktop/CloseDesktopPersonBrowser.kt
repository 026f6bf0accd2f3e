/*
 * Exposes closing the person browser runtime as a no-argument callback.
 */
package space.pritezo.desktop

internal class CloseDesktopPersonBrowser(private val browser: DesktopPersonBrowserRuntime) : () -> Unit {
    override fun invoke() = browser.close()
}
