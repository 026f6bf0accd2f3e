/*
 * Holds the collaborators and shared mutable state that a session repository subclass works with,
 * and takes each collaborator from one dependencies object at construction. Screen state, session
 * switcher, live continuity statuses and conversation history are exposed as read-only StateFlows
 * over flows that subclasses update. The helper coordinators are built here with function
 * references to the abstract hooks, so they call back into the subclass. Until bindAccount
 * succeeds, effectiveAccountId returns a placeholder instead of a bound id.
 */
package space.pritezo.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

abstract class SessionRepositoryStateOwner(
    dependencies: SessionRepositoryDependencies
) : VisualAttachmentSessionPort {
    protected val api = dependencies.api
    protected val draftStore = dependencies.draftStore
    protected val retryQueue = dependencies.retryQueue
    protected val idempotencyKeys = dependencies.idempotencyKeys
    protected val errorMapper = dependencies.errorMapper
    protected val onSafeRetryQueued = dependencies.onSafeRetryQueued
    protected val secretShareStore = dependencies.secretShareStore
    protected val secretCustodyClientCryptography = dependencies.secretCustodyClientCryptography
    protected val sessionReadDispatcher = dependencies.sessionReadDispatcher
    protected val nowEpochMillis = dependencies.nowEpochMillis
    /**
     * Only bindAccount assigns it. Once it is set, it can only be assigned the same value again,
     * so it never goes back to null.
     */
    final override var currentAccountId: String? = null
        private set

    protected val mutableState = MutableStateFlow<AgentSessionScreenState>(AgentSessionScreenState.Idle)
    val state: StateFlow<AgentSessionScreenState> = mutableState.asStateFlow()
    protected val mutableSessionSwitcher = MutableStateFlow(SessionSwitcherState())
    val sessionSwitcher: StateFlow<SessionSwitcherState> = mutableSessionSwitcher.asStateFlow()
    protected val liveSessionContinuity = LiveSessionContinuityCoordinator(
        schedulePresentationFrame = dependencies.scheduleLivePresentationFrame
    )
    val liveContinuityStatuses: StateFlow<Map<String, LiveSessionContinuityStatus>> =
        liveSessionContinuity.statuses
    protected val pagination = ConversationPagination()
    val conversationHistory: StateFlow<ConversationHistoryState> = pagination.state

    /**
     * Reads and writes go straight to mutableState, so a value written here is emitted through
     * state.
     */
    override var currentState: AgentSessionScreenState
        get() = mutableState.value
        set(value) { mutableState.value = value }

    fun bindAccount(accountId: String) {
        // The id is trimmed before both checks. For example, bindAccount(" a1 ") followed by
        // bindAccount("a1") passes, a later bindAccount("a2") throws with
        // repository_account_owner_mismatch, and a blank id throws with account_id_missing.
        val exactAccountId = accountId.trim()
        require(exactAccountId.isNotEmpty()) { "account_id_missing" }
        val existing = currentAccountId
        require(existing == null || existing == exactAccountId) {
            "repository_account_owner_mismatch"
        }
        currentAccountId = exactAccountId
    }

    // Falls back to a placeholder account id until an account is bound.
    protected fun effectiveAccountId(): String = currentAccountId ?: "acct_fake"
    protected var sessionLoadGeneration: Long = 0L
    protected val sessionCreationMutex = Mutex()
    protected val loadedSessionContexts = LoadedSessionContextCache()
    protected var sessionCatalogReadConfirmed = false

    protected val acceptedMessageReceiptsBySession = mutableMapOf<String, MutableMap<String, BuddyMessageModel>>()

    protected val contextResolver = SessionContextResolver(
        api = api,
        selectedCatalogSessionId = ::selectedCatalogSessionId,
        currentSnapshot = ::currentSnapshot,
        createFirstSession = ::createFirstSession,
        sessionReadDispatcher = sessionReadDispatcher,
        confirmedCatalogEmpty = { sessionCatalogReadConfirmed && mutableSessionSwitcher.value.threads.isEmpty() }
    )
    protected val safeRetryReplayer = SafeRetryReplayer(api, ::selectedSessionId)
    protected val exactValueCheckInSubmission = ExactValueCheckInSubmissionCoordinator(
        api = api,
        idempotencyKeys = idempotencyKeys,
        errorMapper = errorMapper
    )
    protected val secretShareReleaseAutoAnswer = SecretShareReleaseAutoAnswerCoordinator(
        api = api,
        shareStore = secretShareStore,
        idempotencyKeys = idempotencyKeys
    )

    /**
     * Each hook is passed by reference to contextResolver or safeRetryReplayer, which invoke it
     * from their own code.
     */
    protected abstract fun selectedCatalogSessionId(): String?
    protected abstract fun currentSnapshot(): SessionSnapshot?
    protected abstract suspend fun createFirstSession(): String
    protected abstract suspend fun refreshSession()
    protected abstract suspend fun selectedSessionId(sessionId: String? = null): String?
}
