/*
 * Constructs the data layer's repositories from one set of dependencies and joins them into the
 * session and capability state that the app reads. The single TaskApi is passed as every api
 * parameter. Shared helpers such as the error mapper, idempotency keys and a common
 * SecretShareStore go to the repositories that need them. Properties initialize in declaration
 * order, so sessionRepository exists before the visual attachment repository, the scheduled-work
 * resolver and the delegates that depend on it. Capability delegates then wrap these repositories,
 * and the overrides re-expose the repositories' flows.
 */
package space.pritezo.app.data

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import space.pritezo.app.api.ApiErrorMapper
import space.pritezo.app.api.TaskApi

/**
 * Builds every repository over one api object.
 */
internal class TaskRepositoryComposition(
    api: TaskApi,
    draftStore: TaskDraftStore,
    retryQueue: SafeRetryQueue,
    visualUploadStore: VisualAttachmentUploadStore,
    visualFileReader: VisualAttachmentPreparedFileReader,
    idempotencyKeys: ClientIdempotencyKeyProvider,
    errorMapper: ApiErrorMapper,
    secretCustodyClientCryptography: SecretCustodyClientCryptography,
    onSafeRetryQueued: (SafeRetryItem) -> Unit,
    onVisualAttachmentRetryQueued: (VisualAttachmentUploadRecord) -> Unit,
    scheduleLivePresentationFrame: (() -> Unit) -> Unit,
    sessionReadDispatcher: CoroutineDispatcher,
    accountSkillCatalogCache: AccountSkillCatalogCache,
    memoryPresentationCache: MemoryPresentationCache,
    nowEpochMillis: () -> Long,
) : TaskSessionState, TaskCapabilityState {
    /**
     * Receives every visual attachment state change from visualAttachmentRepository and is
     * published as visualAttachmentUploadEvents.
     */
    private val orderedVisualAttachmentUploadEvents = OrderedEventStream<VisualAttachmentUploadRecord>()
    /**
     * One instance is shared by sessionRepository and visualAttachmentRepository, so both work
     * against the same secret-share store.
     */
    private val secretShareStore = SecretShareStore()

    val accountMemoryRepository = AccountMemoryRepository(
        memoryApi = api,
        errorMapper = errorMapper,
        presentationCache = memoryPresentationCache,
    )

    /**
     * Gets the draft store, the retry queue and the safe-retry callback, which no other repository
     * here receives. Later properties read this one, so it must stay declared before them.
     */
    val sessionRepository = SessionRepository(
        api = api,
        draftStore = draftStore,
        retryQueue = retryQueue,
        idempotencyKeys = idempotencyKeys,
        errorMapper = errorMapper,
        onSafeRetryQueued = onSafeRetryQueued,
        secretShareStore = secretShareStore,
        secretCustodyClientCryptography = secretCustodyClientCryptography,
        scheduleLivePresentationFrame = scheduleLivePresentationFrame,
        sessionReadDispatcher = sessionReadDispatcher,
        nowEpochMillis = nowEpochMillis,
    )

    /**
     * Declared after sessionRepository because property initializers run in order; reading it
     * earlier would give null.
     */
    val visualAttachmentRepository = VisualAttachmentRepository(
        visualApi = api,
        sessionAttachmentApi = api,
        sessionApi = api,
        session = sessionRepository,
        visualUploadStore = visualUploadStore,
        visualFileReader = visualFileReader,
        idempotencyKeys = idempotencyKeys,
        errorMapper = errorMapper,
        onVisualAttachmentRetryQueued = onVisualAttachmentRetryQueued,
        onVisualAttachmentStateChanged = { record -> orderedVisualAttachmentUploadEvents.emit(record) },
        secretShareStore = secretShareStore,
        secretCustodyClientCryptography = secretCustodyClientCryptography,
    )

    val connectedAccountRepository = ConnectedAccountRepository(
        api = api,
        errorMapper = errorMapper,
    )

    val buddyCoreRepository = BuddyCoreRepository(
        buddyIdentityApi = api,
        humanCoreApi = api,
        errorMapper = errorMapper,
    )

    val accountSkillRepository = AccountSkillRepository(
        api = api,
        errorMapper = errorMapper,
        catalogCache = accountSkillCatalogCache,
    )

    /**
     * Gets a bound function reference rather than a value, so session ids are resolved through
     * sessionRepository each time the repository calls it.
     */
    val scheduledWorkRepository = ScheduledWorkRepository(
        api = api,
        errorMapper = errorMapper,
        resolveSessionId = ::resolveSessionId,
    )

    /**
     * This delegate and the connected-skills and scheduled delegates take the composition itself,
     * while the others wrap a single repository.
     */
    val accountRelationshipCapability = TaskAccountRelationshipDelegate(this)
    val sessionCatalogCapability = TaskSessionCatalogDelegate(sessionRepository)
    val liveSessionCapability = TaskLiveSessionDelegate(sessionRepository)
    val messageCapability = TaskMessageDelegate(sessionRepository)
    val attachmentCapability = TaskAttachmentDelegate(visualAttachmentRepository)
    val checkInCapability = TaskCheckInDelegate(sessionRepository)
    val connectedSkillsCapability = TaskConnectedSkillsDelegate(this)
    val scheduledCapability = TaskScheduledDelegate(this)

    /**
     * Each state property returns the same flow object that its repository holds, so collectors
     * observe the repository's own flow rather than a copy.
     */
    override val sessionState: StateFlow<AgentSessionScreenState> = sessionRepository.state
    override val sessionSwitcherState: StateFlow<SessionSwitcherState> = sessionRepository.sessionSwitcher
    override val liveContinuityStatuses: StateFlow<Map<String, LiveSessionContinuityStatus>> =
        sessionRepository.liveContinuityStatuses
    override val conversationHistoryState: StateFlow<ConversationHistoryState> = sessionRepository.conversationHistory
    /**
     * Comes from the ordered stream rather than from visualAttachmentRepository, which pushes
     * records into it through its state-change callback.
     */
    override val visualAttachmentUploadEvents: Flow<VisualAttachmentUploadRecord> =
        orderedVisualAttachmentUploadEvents.events
    override val connectedAppsState: StateFlow<ScreenState<ConnectedAppsContent>> = connectedAccountRepository.state
    override val accountSkillsState: StateFlow<ScreenState<AccountSkillsContent>> = accountSkillRepository.state
    override val accountSkillCatalogState: StateFlow<AccountSkillCatalogState> = accountSkillRepository.catalogState
    override val accountSkillPendingReview: StateFlow<AccountSkillPendingReview?> = accountSkillRepository.pendingReview
    override val memoryState: StateFlow<MemoryScreenState> = accountMemoryRepository.state
    override val buddyCoreState: StateFlow<BuddyCoreScreenState> = buddyCoreRepository.state
    override val scheduledTasksState: StateFlow<ScreenState<ScheduledTasksContent>> = scheduledWorkRepository.state

    /**
     * Both null and explicit ids are passed to sessionRepository.resolveTarget unchanged, so that
     * method decides how a null id maps to a session.
     */
    internal suspend fun resolveSessionId(sessionId: String?): String =
        sessionRepository.resolveTarget(sessionId)
}
