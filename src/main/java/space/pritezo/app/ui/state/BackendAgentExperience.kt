package space.pritezo.app.ui.state

import kotlinx.coroutines.CoroutineScope
import space.pritezo.app.api.AccountDataExportApi
import space.pritezo.app.api.AccountDeletionApi
import space.pritezo.app.api.AccountFileApi
import space.pritezo.app.api.CommonApiErrorMapper
import space.pritezo.app.api.EditableArtifactApi
import space.pritezo.app.api.EntitlementApi
import space.pritezo.app.api.KeptBrowserTabsApi
import space.pritezo.app.api.LiveHandoffApi
import space.pritezo.app.api.TaskApi
import space.pritezo.app.api.TextChannelApi
import space.pritezo.app.data.AccountDataExportRepository
import space.pritezo.app.data.AccountDeletionRepository
import space.pritezo.app.data.AccountFileRepository
import space.pritezo.app.data.BuddyAccessRepository
import space.pritezo.app.data.EditableArtifactRepository
import space.pritezo.app.data.KeptBrowserTabsRepository
import space.pritezo.app.data.LiveHandoffRepository
import space.pritezo.app.data.TaskRepository
import space.pritezo.app.data.TextChannelRepository

/**
 * Every AgentExperience member is forwarded to the delegate. The constructor is private, so every
 * instance comes from the secondary constructor and its delegate has already had start() called.
 */
class BackendAgentExperience private constructor(
    delegate: AgentExperience,
) : AgentExperience by delegate {
    /**
     * api must also implement EntitlementApi, EditableArtifactApi, AccountDataExportApi,
     * TextChannelApi, AccountDeletionApi, AccountFileApi and KeptBrowserTabsApi, or these casts
     * throw ClassCastException. LiveHandoffApi is needed only when liveHandoffRepository is not
     * passed. start() runs before the caller gets the object.
     */
    constructor(
        scope: CoroutineScope,
        api: TaskApi,
        repository: TaskRepository = TaskRepository(api),
        liveHandoffRepository: LiveHandoffRepository = LiveHandoffRepository(api as LiveHandoffApi),
        onAuthenticatedAnalyticsIdentity: (String) -> Unit = {},
        restoreSelectedConversation: suspend (String) -> String? = { _ -> null },
    ) : this(
        BackendAgentExperienceDelegate(
            BackendAgentExperienceDependencies(
                scope = scope,
                api = api,
                repository = repository,
                liveHandoffRepository = liveHandoffRepository,
                buddyAccessRepository = BuddyAccessRepository(api as EntitlementApi),
                editableArtifactRepository = EditableArtifactRepository(api as EditableArtifactApi, CommonApiErrorMapper),
                accountDataExportRepository = AccountDataExportRepository(api as AccountDataExportApi),
                textChannelRepository = TextChannelRepository(api as TextChannelApi),
                accountDeletionRepository = AccountDeletionRepository(api as AccountDeletionApi),
                accountFileRepository = AccountFileRepository(api as AccountFileApi),
                keptBrowserTabsRepository = KeptBrowserTabsRepository(api as KeptBrowserTabsApi),
                onAuthenticatedAnalyticsIdentity = onAuthenticatedAnalyticsIdentity,
                restoreSelectedConversation = restoreSelectedConversation,
            ),
        ).also { it.start() },
    )
}
