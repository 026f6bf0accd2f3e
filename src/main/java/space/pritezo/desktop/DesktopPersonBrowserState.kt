/*
 * Lists the person browser's observable phases; each phase except Idle carries the URL it
 * concerns.
 */
package space.pritezo.desktop

internal sealed interface DesktopPersonBrowserState {
    data object Idle : DesktopPersonBrowserState
    data class Opening(val url: String) : DesktopPersonBrowserState
    data class Ready(val url: String) : DesktopPersonBrowserState
    data class Unavailable(val url: String) : DesktopPersonBrowserState
}
