/*
 * Pairs an observable kept-browser-tab screen state with commands that refresh it and ask for one
 * tab, named by its ref, to be closed.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.flow.StateFlow
import space.pritezo.app.data.KeptBrowserTabsContent
import space.pritezo.app.data.ScreenState

/** Focused kept browser-tab contract. */
interface AgentKeptBrowserTabsExperience {
    val keptBrowserTabs: StateFlow<ScreenState<KeptBrowserTabsContent>>

    fun refreshKeptBrowserTabs()

    fun requestKeptBrowserTabClose(ref: String)
}
