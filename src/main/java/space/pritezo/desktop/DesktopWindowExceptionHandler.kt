/*
 * Forwards every exception Compose reports for one window to the fatal-error presenter, together
 * with the AWT window this handler was built for.
 */
package space.pritezo.desktop

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.window.WindowExceptionHandler

import java.awt.Window

@OptIn(ExperimentalComposeUiApi::class)
internal class DesktopWindowExceptionHandler(
    private val presenter: DesktopFatalErrorPresenter,
    private val window: Window,
) : WindowExceptionHandler {
    override fun onException(throwable: Throwable) {
        presenter.onWindowException(window, throwable)
    }
}
