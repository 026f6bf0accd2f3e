/*
 * Holds the user-facing text for the embedded web page panel: its heading, its loading and failure
 * messages, and its action labels.
 */
package space.pritezo.desktop

internal object DesktopPersonBrowserCopy {
    const val PANEL_EYEBROW: String = "Web page"
    const val OPENING_LABEL: String = "Opening this page…"
    const val OPEN_FAILED_MESSAGE: String =
        "This page couldn't open here. Try again, or open it in your browser."
    const val RETRY_ACTION: String = "Try again"
    const val OPEN_IN_BROWSER_ACTION: String = "Open in your browser"
    const val CLOSE_ACTION: String = "Close this page"
}
