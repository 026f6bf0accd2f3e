package space.pritezo.app.ui.state

import kotlinx.coroutines.flow.StateFlow
import space.pritezo.app.data.AccountFilesState

/** Focused account file manager contract for Settings file callers. */
interface AgentAccountFilesExperience {
    val accountFiles: StateFlow<AccountFilesState>

    fun setAccountFilesVisible(visible: Boolean)

    fun refreshAccountFiles()

    /**
     * Returns nothing; paging progress can only be observed through accountFiles.
     */
    fun loadMoreAccountFiles()
}
