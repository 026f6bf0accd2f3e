/*
 * Gathers the state behind the agent conversation, account, preference, skill, scheduling,
 * document and buddy-access screens into one holder that the UI reads as StateFlows. Some of these
 * flows are backed by protected MutableStateFlows that subclasses write and expose only through
 * asStateFlow views. Others are handed straight through from the repositories in the dependencies.
 * Plain protected vars and collections hold the working data for subclasses. A few helpers resolve
 * the current session and its continuity status, and merge queued-send entries for a session.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

import space.pritezo.app.api.CapabilityPreferencesDto
import space.pritezo.app.data.AccountDataExportState
import space.pritezo.app.data.AccountDeletionState
import space.pritezo.app.data.AccountSkillCatalogState
import space.pritezo.app.data.AccountSkillPendingReview
import space.pritezo.app.data.AccountSkillsContent
import space.pritezo.app.data.BuddyAccessContent
import space.pritezo.app.data.BuddyCoreScreenState
import space.pritezo.app.data.ConnectedAppsContent
import space.pritezo.app.data.ConversationHistoryState
import space.pritezo.app.data.EditableArtifactEditorState
import space.pritezo.app.data.EditableArtifactSummaryModel
import space.pritezo.app.data.LiveHandoffViewState
import space.pritezo.app.data.LiveSessionContinuityStatus
import space.pritezo.app.data.MemoryScreenState
import space.pritezo.app.data.ModelWorkingTodoSnapshotModel
import space.pritezo.app.data.ScheduledTasksContent
import space.pritezo.app.data.ScreenState
import space.pritezo.app.data.SessionSnapshot
import space.pritezo.app.data.SessionSwitcherState
import space.pritezo.app.ui.model.CapabilityPreference
import space.pritezo.app.ui.model.CapabilityPreferencesStatus
import space.pritezo.app.ui.model.ChatEntry
import space.pritezo.app.ui.model.ConnectedApp
import space.pritezo.app.ui.model.ConnectedAppAuthorization
import space.pritezo.app.ui.model.MemoryItem
import space.pritezo.app.ui.model.UsageSnapshot
import space.pritezo.app.ui.settings.AiContentObservabilityPreferenceState
import space.pritezo.app.ui.settings.EmailNoticePreferenceState
import space.pritezo.app.ui.settings.TextPairingState

/**
 * Open, with protected members, so that subclasses do the loading and mutating while every
 * overridden interface property here only exposes state.
 */
internal open class BackendAgentExperienceStateOwner(
    dependencies: BackendAgentExperienceDependencies,
) : AgentConversationState,
    AgentRelationshipState,
    AgentConnectedAppState,
    AgentPreferenceState,
    AgentSkillState,
    AgentScheduledWorkState,
    AgentDocumentState,
    AgentBuddyAccessState,
    AgentAccountSetupState,
    AgentAccountDataExportState,
    AgentTextChannelState,
    AgentAccountDeletionState {

    /**
     * Each dependency is copied into its own protected field, so subclasses reach collaborators
     * directly and the dependencies object is not kept.
     */
    protected val scope = dependencies.scope
    protected val api = dependencies.api
    protected val repository = dependencies.repository
    protected val liveHandoffRepository = dependencies.liveHandoffRepository
    protected val buddyAccessRepository = dependencies.buddyAccessRepository
    protected val editableArtifactRepository = dependencies.editableArtifactRepository
    protected val accountDataExportRepository = dependencies.accountDataExportRepository
    protected val textChannelRepository = dependencies.textChannelRepository
    protected val accountDeletionRepository = dependencies.accountDeletionRepository
    protected val accountFileRepository = dependencies.accountFileRepository
    protected val keptBrowserTabsRepository = dependencies.keptBrowserTabsRepository
    /**
     * Starts hidden and is not exposed as a read-only flow here, so only subclasses see or change
     * it.
     */
    protected val accountFilesVisible = MutableStateFlow(false)
    protected val onAuthenticatedAnalyticsIdentity = dependencies.onAuthenticatedAnalyticsIdentity
    protected val restoreSelectedConversation = dependencies.restoreSelectedConversation

    protected val startupSettingsRefreshes = StrictlyOverlappingRefreshes()
    /**
     * A kotlinx Mutex is not reentrant, so a coroutine that already holds it must not lock it
     * again or it suspends forever.
     */
    protected val buddyInitializationMutex = Mutex()
    protected val accountPreferenceSaveMutex = Mutex()
    protected var buddyInitialized = false
    protected var pendingId = 0
    /**
     * Both preference copies start from the same default DTO, so they are equal until a subclass
     * changes one of them.
     */
    protected var currentCapabilityPreferences = CapabilityPreferencesDto()
    protected var confirmedCapabilityPreferences = CapabilityPreferencesDto()
    protected var accountPreferenceMutationVersion = 0L
    protected var sessionOwnedCheckInIds = setOf<String>()
    /**
     * Stays null until a subclass stores a snapshot, and currentConversationSessionId uses it only
     * when the switcher has no selection.
     */
    protected var latestSnapshot: SessionSnapshot? = null
    protected val pendingLocalHandoffs = mutableListOf<PendingLocalHandoff>()
    /**
     * Keyed by session id, then by an inner string key, and read by queuedSendEntriesFor; a
     * session with no map yields no queued entries.
     */
    protected val queuedSendPresentationsBySession = mutableMapOf<String, MutableMap<String, QueuedSendPresentation>>()
    protected val conversationFlow = MutableStateFlow(ConversationPresentation())
    /**
     * The setter copies the whole presentation and replaces only entries, so other presentation
     * fields survive an entries update.
     */
    protected var conversationEntries: List<ChatEntry>
        get() = conversationFlow.value.entries
        set(value) {
            conversationFlow.value = conversationFlow.value.copy(
                entries = value,
            )
        }
    protected val initialConversationLoadCompleteFlow = MutableStateFlow(false)
    /**
     * asStateFlow gives callers a read-only view, so only this class and its subclasses can emit
     * conversation changes.
     */
    override val conversation: StateFlow<ConversationPresentation> = conversationFlow.asStateFlow()
    override val initialConversationLoadComplete: StateFlow<Boolean> = initialConversationLoadCompleteFlow.asStateFlow()
    /**
     * Repository-owned flows are passed through unchanged, so their values come only from the
     * repository and this class never writes them.
     */
    override val conversationHistory: StateFlow<ConversationHistoryState> = repository.conversationHistoryState
    protected val memoryFlow = MutableStateFlow<List<MemoryItem>>(emptyList())
    protected val appsFlow = MutableStateFlow<List<ConnectedApp>>(emptyList())
    protected val connectedAppAuthorizationFlow = MutableStateFlow<ConnectedAppAuthorization?>(null)
    protected val capabilityPreferencesFlow = MutableStateFlow<List<CapabilityPreference>>(emptyList())
    protected val capabilityPreferencesStatusFlow = MutableStateFlow(CapabilityPreferencesStatus())
    protected val emailNoticePreferenceFlow = MutableStateFlow(EmailNoticePreferenceState())
    protected val aiContentObservabilityPreferenceFlow = MutableStateFlow(
        AiContentObservabilityPreferenceState(),
    )
    /**
     * Placeholder text shown until real usage data replaces it.
     */
    protected val usageFlow = MutableStateFlow(UsageSnapshot("Signed in", "Loading your account"))
    protected val canStopCurrentResponseFlow = MutableStateFlow(false)
    protected val workingTodoFlow = MutableStateFlow<ModelWorkingTodoSnapshotModel?>(null)
    override val workingTodo: StateFlow<ModelWorkingTodoSnapshotModel?> =
        workingTodoFlow.asStateFlow()
    override val sessionSwitcher: StateFlow<SessionSwitcherState> = repository.sessionSwitcherState
    override val memory: StateFlow<List<MemoryItem>> = memoryFlow.asStateFlow()
    override val memoryScreenState: StateFlow<MemoryScreenState> = repository.memoryState
    override val buddyCore: StateFlow<BuddyCoreScreenState> = repository.buddyCoreState
    protected val personNameFlow = MutableStateFlow<String?>(null)
    override val personName: StateFlow<String?> = personNameFlow.asStateFlow()
    /**
     * Unresolved until a subclass decides the account setup status.
     */
    protected val accountSetupFlow = MutableStateFlow(AccountSetupStatus.Unresolved)
    override val accountSetup: StateFlow<AccountSetupStatus> = accountSetupFlow.asStateFlow()
    override val accountDataExport: StateFlow<AccountDataExportState> =
        accountDataExportRepository.state
    override val textPairing: StateFlow<TextPairingState> = textChannelRepository.state
    override val accountDeletion: StateFlow<AccountDeletionState> = accountDeletionRepository.state
    override val connectedApps: StateFlow<List<ConnectedApp>> = appsFlow.asStateFlow()
    override val connectedAppsState: StateFlow<ScreenState<ConnectedAppsContent>> =
        repository.connectedAppsState
    override val connectedAppAuthorization: StateFlow<ConnectedAppAuthorization?> =
        connectedAppAuthorizationFlow.asStateFlow()
    override val capabilityPreferences: StateFlow<List<CapabilityPreference>> =
        capabilityPreferencesFlow.asStateFlow()
    override val capabilityPreferencesStatus: StateFlow<CapabilityPreferencesStatus> =
        capabilityPreferencesStatusFlow.asStateFlow()
    override val emailNoticePreference: StateFlow<EmailNoticePreferenceState> =
        emailNoticePreferenceFlow.asStateFlow()
    override val aiContentObservabilityPreference: StateFlow<AiContentObservabilityPreferenceState> =
        aiContentObservabilityPreferenceFlow.asStateFlow()
    override val usage: StateFlow<UsageSnapshot> = usageFlow.asStateFlow()
    override val accountSkills: StateFlow<ScreenState<AccountSkillsContent>> =
        repository.accountSkillsState
    override val accountSkillCatalog: StateFlow<AccountSkillCatalogState> =
        repository.accountSkillCatalogState
    override val accountSkillPendingReview: StateFlow<AccountSkillPendingReview?> =
        repository.accountSkillPendingReview
    override val scheduledTasks: StateFlow<ScreenState<ScheduledTasksContent>> =
        repository.scheduledTasksState
    override val buddyAccess: StateFlow<ScreenState<BuddyAccessContent>> =
        buddyAccessRepository.state
    override val sessionEditableArtifacts: StateFlow<List<EditableArtifactSummaryModel>> =
        editableArtifactRepository.artifacts
    override val editableArtifactEditor: StateFlow<ScreenState<EditableArtifactEditorState>> =
        editableArtifactRepository.editor
    override val canStopCurrentResponse: StateFlow<Boolean> = canStopCurrentResponseFlow.asStateFlow()
    override val liveHandoff: StateFlow<LiveHandoffViewState> = liveHandoffRepository.state
    /**
     * Keyed by a string id and starts empty, so an id with no entry has no exact-value input state
     * yet.
     */
    protected val exactValueInputsFlow = MutableStateFlow<Map<String, QuickCheckExactValueInputState>>(
        emptyMap(),
    )
    override val exactValueInputs: StateFlow<Map<String, QuickCheckExactValueInputState>> =
        exactValueInputsFlow.asStateFlow()
    protected val checkInSubmissionsFlow = MutableStateFlow<Map<String, QuickCheckSubmissionState>>(
        emptyMap(),
    )
    override val checkInSubmissions: StateFlow<Map<String, QuickCheckSubmissionState>> =
        checkInSubmissionsFlow.asStateFlow()

    /**
     * A null session id returns a default status without asking the repository, so callers never
     * have to pass a session.
     */
    protected fun liveContinuityStatusFor(
        sessionId: String?,
    ): LiveSessionContinuityStatus {
        return sessionId?.let(repository::liveContinuityStatus)
            ?: LiveSessionContinuityStatus()
    }

    /**
     * The switcher's selected session wins, and the latest snapshot's session is the fallback;
     * with neither, the result is null.
     */
    protected fun currentConversationSessionId(): String? {
        return repository.sessionSwitcherState.value.selectedSessionId
            ?: latestSnapshot?.session?.sessionId
    }

    /**
     * Combines the two lookups above, so with no known session the result is the default
     * continuity status.
     */
    protected fun currentLiveContinuityStatus(): LiveSessionContinuityStatus {
        return liveContinuityStatusFor(currentConversationSessionId())
    }

    /**
     * For session "s1" holding presentations P1 (local entries a, b and a notice n) and P2 (local
     * entry c and an entry of n's type and id), the flattened list is a, b, n, c, n, and
     * distinctBy keeps the first n, giving a, b, n, c. Order follows the inner map's value order.
     */
    protected fun queuedSendEntriesFor(sessionId: String): List<ChatEntry> {
        return queuedSendPresentationsBySession[sessionId]
            ?.values
            .orEmpty()
            .flatMap { presentation ->
                presentation.localEntries + presentation.notice
            }
            // Entries are unique per concrete type and id.
            .distinctBy { entry -> entry::class to entry.id }
    }
}
