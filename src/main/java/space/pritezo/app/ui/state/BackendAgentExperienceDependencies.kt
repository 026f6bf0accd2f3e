/*
 * Bundles a coroutine scope, the task API, the repositories and two callbacks into one value, so
 * command classes take a single constructor argument and pass it whole to their superclass. Being
 * a data class, it gets value equality and copy over all these fields.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.CoroutineScope
import space.pritezo.app.api.TaskApi
import space.pritezo.app.data.AccountDataExportRepository
import space.pritezo.app.data.AccountDeletionRepository
import space.pritezo.app.data.AccountFileRepository
import space.pritezo.app.data.BuddyAccessRepository
import space.pritezo.app.data.EditableArtifactRepository
import space.pritezo.app.data.KeptBrowserTabsRepository
import space.pritezo.app.data.LiveHandoffRepository
import space.pritezo.app.data.TaskRepository
import space.pritezo.app.data.TextChannelRepository

internal data class BackendAgentExperienceDependencies(
    val scope: CoroutineScope,
    val api: TaskApi,
    val repository: TaskRepository,
    val liveHandoffRepository: LiveHandoffRepository,
    val buddyAccessRepository: BuddyAccessRepository,
    val editableArtifactRepository: EditableArtifactRepository,
    val accountDataExportRepository: AccountDataExportRepository,
    val textChannelRepository: TextChannelRepository,
    val accountDeletionRepository: AccountDeletionRepository,
    val accountFileRepository: AccountFileRepository,
    val keptBrowserTabsRepository: KeptBrowserTabsRepository,
    val onAuthenticatedAnalyticsIdentity: (String) -> Unit,
    val restoreSelectedConversation: suspend (String) -> String?,
)
