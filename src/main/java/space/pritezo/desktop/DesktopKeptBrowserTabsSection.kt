/*
 * Pairs the kept browser tabs screen state with callbacks to refresh it and to close a tab by a
 * string key.
 */
package space.pritezo.desktop

import space.pritezo.app.data.KeptBrowserTabsContent
import space.pritezo.app.data.ScreenState

internal data class DesktopKeptBrowserTabsSection(
    val state: ScreenState<KeptBrowserTabsContent>,
    val onRefresh: () -> Unit,
    val onClose: (String) -> Unit,
)
