/*
 * Presents one repository object through which the app reaches task sessions, memory, live
 * protocol traffic, messages, attachments, check-ins, connected apps and skills, and scheduled
 * tasks, while doing none of that work itself. The public constructor gathers the API client,
 * stores, callbacks, dispatcher, caches and clock into a TaskRepositoryComposition. The private
 * constructor keeps that composition as the one holder of state. Observable state is read from the
 * composition on each access, and each override passes its arguments unchanged to one capability
 * delegate that is taken from the composition when the object is built. The two internal methods
 * skip the delegates and call the composition's account-memory and session repositories directly.
 */
package space.pritezo.app.data

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import space.pritezo.app.api.ApiErrorMapper
import space.pritezo.app.api.CommonApiErrorMapper
import space.pritezo.app.api.ScheduleSpecDto
import space.pritezo.app.api.TaskApi

/**
 * The primary constructor is private and is only called from the public one below, so each
 * TaskRepository owns a composition it built itself and never receives one from a caller.
 */
class TaskRepository private constructor(
    private val composition: TaskRepositoryComposition,
) : TaskSessionState,
    TaskCapabilityState,
    TaskAccountRelationshipCapability,
    TaskSessionCatalogCapability,
    TaskLiveSessionCapability,
    TaskMessageCapability,
    TaskAttachmentCapability,
    TaskCheckInCapability,
    TaskConnectedSkillsCapability,
    TaskScheduledCapability {
    /**
     * Every dependency except the TaskApi has a default, so a caller can pass only the API. The
     * values are passed to TaskRepositoryComposition by name, so a new parameter here must also be
     * added to that call or its default is silently dropped. The default frame scheduler runs the
     * callback at once on the calling thread rather than deferring it. Both retry callbacks
     * default to doing nothing. The default clock reads kotlin.time Clock.System in epoch
     * milliseconds.
     */
    constructor(
        api: TaskApi,
        draftStore: TaskDraftStore = InMemoryTaskDraftStore(),
        retryQueue: SafeRetryQueue = InMemorySafeRetryQueue(),
        visualUploadStore: VisualAttachmentUploadStore = InMemoryVisualAttachmentUploadStore(),
        visualFileReader: VisualAttachmentPreparedFileReader = InMemoryVisualAttachmentPreparedFileReader(),
        idempotencyKeys: ClientIdempotencyKeyProvider = RandomClientIdempotencyKeyProvider,
        errorMapper: ApiErrorMapper = CommonApiErrorMapper,
        secretCustodyClientCryptography: SecretCustodyClientCryptography = UnavailableSecretCustodyClientCryptography,
        onSafeRetryQueued: (SafeRetryItem) -> Unit = {},
        onVisualAttachmentRetryQueued: (VisualAttachmentUploadRecord) -> Unit = {},
        scheduleLivePresentationFrame: (() -> Unit) -> Unit = { callback -> callback() },
        sessionReadDispatcher: CoroutineDispatcher = Dispatchers.Default,
        accountSkillCatalogCache: AccountSkillCatalogCache = NoopAccountSkillCatalogCache,
        memoryPresentationCache: MemoryPresentationCache = InMemoryMemoryPresentationCache(),
        nowEpochMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    ) : this(
        TaskRepositoryComposition(
            api = api,
            draftStore = draftStore,
            retryQueue = retryQueue,
            visualUploadStore = visualUploadStore,
            visualFileReader = visualFileReader,
            idempotencyKeys = idempotencyKeys,
            errorMapper = errorMapper,
            secretCustodyClientCryptography = secretCustodyClientCryptography,
            onSafeRetryQueued = onSafeRetryQueued,
            onVisualAttachmentRetryQueued = onVisualAttachmentRetryQueued,
            scheduleLivePresentationFrame = scheduleLivePresentationFrame,
            sessionReadDispatcher = sessionReadDispatcher,
            accountSkillCatalogCache = accountSkillCatalogCache,
            memoryPresentationCache = memoryPresentationCache,
            nowEpochMillis = nowEpochMillis,
        ),
    )

    /**
     * The delegates are read from the composition once, during construction, and kept for the
     * repository's lifetime. All eight are used by the forwarding methods below, and no method
     * forwards to more than one of them.
     */
    private val accountRelationshipDelegate: TaskAccountRelationshipDelegate = composition.accountRelationshipCapability
    private val sessionCatalogDelegate: TaskSessionCatalogDelegate = composition.sessionCatalogCapability
    private val liveSessionDelegate: TaskLiveSessionDelegate = composition.liveSessionCapability
    private val messageDelegate: TaskMessageDelegate = composition.messageCapability
    private val attachmentDelegate: TaskAttachmentDelegate = composition.attachmentCapability
    private val checkInDelegate: TaskCheckInDelegate = composition.checkInCapability
    private val connectedSkillsDelegate: TaskConnectedSkillsDelegate = composition.connectedSkillsCapability
    private val scheduledDelegate: TaskScheduledDelegate = composition.scheduledCapability

    /**
     * These are getters, not stored fields, so each read goes to the composition. Collectors
     * therefore get the composition's own flows, with no buffering or mapping added in this class.
     */
    override val sessionState: StateFlow<AgentSessionScreenState> get() = composition.sessionState
    override val sessionSwitcherState: StateFlow<SessionSwitcherState> get() = composition.sessionSwitcherState
    override val liveContinuityStatuses: StateFlow<Map<String, LiveSessionContinuityStatus>>
        get() = composition.liveContinuityStatuses
    override val conversationHistoryState: StateFlow<ConversationHistoryState> get() = composition.conversationHistoryState
    /**
     * This is declared as a plain Flow rather than a StateFlow, so callers have no current value
     * to read and only receive the upload records the flow emits.
     */
    override val visualAttachmentUploadEvents: Flow<VisualAttachmentUploadRecord> get() = composition.visualAttachmentUploadEvents
    override val connectedAppsState: StateFlow<ScreenState<ConnectedAppsContent>> get() = composition.connectedAppsState
    override val accountSkillsState: StateFlow<ScreenState<AccountSkillsContent>> get() = composition.accountSkillsState
    override val accountSkillCatalogState: StateFlow<AccountSkillCatalogState> get() = composition.accountSkillCatalogState
    override val accountSkillPendingReview: StateFlow<AccountSkillPendingReview?> get() = composition.accountSkillPendingReview
    override val memoryState: StateFlow<MemoryScreenState> get() = composition.memoryState
    override val buddyCoreState: StateFlow<BuddyCoreScreenState> get() = composition.buddyCoreState
    override val scheduledTasksState: StateFlow<ScreenState<ScheduledTasksContent>> get() = composition.scheduledTasksState

    /**
     * Binds the account-memory repository first and the session repository second to the same id.
     * It is internal and belongs to none of the capability interfaces, so it is reachable only
     * from inside the module. Calling it again passes the new id to both repositories in the same
     * order.
     */
    internal fun setAccountId(accountId: String) {
        composition.accountMemoryRepository.setAccountId(accountId)
        composition.sessionRepository.bindAccount(accountId)
    }

    /**
     * Unlike the other check-in methods, this goes straight to the composition's session
     * repository rather than through checkInDelegate. All arguments, including a null
     * retryIdempotencyKey, are passed on by name, and the outcome is returned as is.
     */
    internal suspend fun provideExactValueToSessionCheckIn(
        sessionId: String,
        checkInId: String,
        submission: ExactValueCheckInSubmission,
        retryIdempotencyKey: String?,
    ): CheckInSubmissionOutcome {
        return composition.sessionRepository.provideExactValueToSessionCheckIn(
            sessionId = sessionId,
            checkInId = checkInId,
            submission = submission,
            retryIdempotencyKey = retryIdempotencyKey,
        )
    }

    /**
     * The restore callback is a suspend function from a String to a nullable String. It is handed
     * to the account-relationship delegate untouched, and this class never calls it itself.
     */
    override suspend fun loadInitialSession(restoreSelectedConversation: suspend (String) -> String?) {
        accountRelationshipDelegate.loadInitialSession(restoreSelectedConversation)
    }

    /**
     * The memory, shorthand and buddy methods down to claimBuddyEmailAddress all forward to the
     * same account-relationship delegate that loads the initial session.
     */
    override suspend fun refreshMemories() {
        accountRelationshipDelegate.refreshMemories()
    }

    override suspend fun deleteMemory(entryId: String) {
        accountRelationshipDelegate.deleteMemory(entryId)
    }

    override suspend fun correctMemory(entryId: String, summary: String) {
        accountRelationshipDelegate.correctMemory(entryId, summary)
    }

    override suspend fun removeStatedShorthand(shorthandId: String) {
        accountRelationshipDelegate.removeStatedShorthand(shorthandId)
    }

    override suspend fun refreshBuddyCore() {
        accountRelationshipDelegate.refreshBuddyCore()
    }

    override suspend fun saveHumanCore(draft: HumanCoreDraft) {
        accountRelationshipDelegate.saveHumanCore(draft)
    }

    override suspend fun renameBuddy(name: String) {
        accountRelationshipDelegate.renameBuddy(name)
    }

    override suspend fun claimBuddyEmailAddress(name: String) {
        accountRelationshipDelegate.claimBuddyEmailAddress(name)
    }

    /**
     * Session refresh, catalog refresh, creation and selection all forward to the session-catalog
     * delegate, and none of them returns a value.
     */
    override suspend fun refreshSession() {
        sessionCatalogDelegate.refreshSession()
    }

    override suspend fun refreshSessionCatalog() {
        sessionCatalogDelegate.refreshSessionCatalog()
    }

    override suspend fun createSession() {
        sessionCatalogDelegate.createSession()
    }

    override suspend fun selectSession(sessionId: String) {
        sessionCatalogDelegate.selectSession(sessionId)
    }

    /**
     * A null revision is forwarded as null, so what a missing revision means is decided by the
     * delegate, not here.
     */
    override suspend fun refreshLiveSessionFromRevision(sessionId: String, revision: Long?) {
        liveSessionDelegate.refreshLiveSessionFromRevision(sessionId, revision)
    }

    /**
     * This is a synchronous lookup for one session id, unlike the liveContinuityStatuses flow,
     * which carries a map of statuses keyed by string.
     */
    override fun liveContinuityStatus(sessionId: String): LiveSessionContinuityStatus {
        return liveSessionDelegate.liveContinuityStatus(sessionId)
    }

    /**
     * The delegate's flow is returned as is, and nothing here collects, starts or shares it.
     */
    override fun liveProtocolCommands(sessionId: String): Flow<String> {
        return liveSessionDelegate.liveProtocolCommands(sessionId)
    }

    /**
     * This is not a suspend function, so it runs on the caller's thread. A null action from the
     * delegate reaches the caller unchanged.
     */
    override fun applyLiveProtocolFrame(sessionId: String, frameText: String): LiveAgentProtocolAction? {
        return liveSessionDelegate.applyLiveProtocolFrame(sessionId, frameText)
    }

    override fun flushLiveProtocolDeltas(sessionId: String) {
        liveSessionDelegate.flushLiveProtocolDeltas(sessionId)
    }

    override fun clearAllLiveContinuityStatuses() {
        liveSessionDelegate.clearAllLiveContinuityStatuses()
    }

    /**
     * The set of ids is handed over as received, and an empty set is forwarded too.
     */
    override fun consumeCompletedLiveRequestIds(sessionId: String, requestIds: Set<String>) {
        liveSessionDelegate.consumeCompletedLiveRequestIds(sessionId, requestIds)
    }

    override fun cancelActiveTurn(sessionId: String): Boolean {
        return liveSessionDelegate.cancelActiveTurn(sessionId)
    }

    /**
     * Unlike the other live-session methods, this takes no session id.
     */
    override suspend fun loadEarlierMessages() {
        liveSessionDelegate.loadEarlierMessages()
    }

    /**
     * The arguments are forwarded by position, and text, sessionId and steerRequestId are all
     * strings, two of them nullable. Reordering the parameters on either side could still compile
     * while swapping values. The nullable SafeRetryItem comes from the message delegate untouched.
     */
    override suspend fun sendSessionMessage(
        text: String,
        sessionId: String?,
        deliveryIntent: ConversationMessageDeliveryIntent,
        steerRequestId: String?,
        onAccepted: (AcceptedMessageReference) -> Unit,
    ): SafeRetryItem? {
        return messageDelegate.sendSessionMessage(text, sessionId, deliveryIntent, steerRequestId, onAccepted)
    }

    /**
     * Four string arguments are forwarded by position, so requestId and retryId must stay in the
     * delegate's order. A null retryId is passed through.
     */
    override suspend fun steerSessionMessage(
        text: String,
        sessionId: String,
        requestId: String,
        retryId: String?,
        onAccepted: (AcceptedMessageReference) -> Unit,
    ): SteeringDeliveryOutcome {
        return messageDelegate.steerSessionMessage(text, sessionId, requestId, retryId, onAccepted)
    }

    /**
     * Unlike the two methods above, this forwards by name, so its parameter order can change
     * without swapping values.
     */
    override suspend fun sendContextualSessionMessage(
        text: String,
        sessionId: String,
        relatedActionId: String,
        onAccepted: (AcceptedMessageReference) -> Unit,
    ): SafeRetryItem? {
        return messageDelegate.sendContextualSessionMessage(
            text = text,
            sessionId = sessionId,
            relatedActionId = relatedActionId,
            onAccepted = onAccepted,
        )
    }

    /**
     * This overload takes the raw bytes together with a PendingAttachmentUpload. The overload
     * below takes an existing VisualAttachmentUploadRecord, and both go to the attachment
     * delegate.
     */
    override suspend fun sendSessionMessageWithAttachment(
        text: String,
        sessionId: String,
        attachment: PendingAttachmentUpload,
        bytes: ByteArray,
        onAccepted: (AcceptedMessageReference) -> Unit,
    ): VisualAttachmentUploadRecord? {
        return attachmentDelegate.sendSessionMessageWithAttachment(text, sessionId, attachment, bytes, onAccepted)
    }

    override suspend fun sendSessionMessageWithAttachment(
        text: String,
        record: VisualAttachmentUploadRecord,
        onAccepted: (AcceptedMessageReference) -> Unit,
    ): VisualAttachmentUploadRecord? {
        return attachmentDelegate.sendSessionMessageWithAttachment(text, record, onAccepted)
    }

    /**
     * Takes several records and returns the delegate's list unchanged, with no filtering or
     * reordering here.
     */
    override suspend fun sendSessionMessageWithAttachments(
        text: String,
        records: List<VisualAttachmentUploadRecord>,
        onAccepted: (AcceptedMessageReference) -> Unit,
    ): List<VisualAttachmentUploadRecord> {
        return attachmentDelegate.sendSessionMessageWithAttachments(text, records, onAccepted)
    }

    /**
     * The Boolean comes from the delegate unchanged, and this class keeps no replay state of its
     * own.
     */
    override suspend fun replayPendingVisualAttachmentUploads(): Boolean {
        return attachmentDelegate.replayPendingVisualAttachmentUploads()
    }

    override fun hasReplayableVisualAttachmentUploads(): Boolean {
        return attachmentDelegate.hasReplayableVisualAttachmentUploads()
    }

    override fun pendingVisualAttachmentPreparedFilePaths(): Set<String> {
        return attachmentDelegate.pendingVisualAttachmentPreparedFilePaths()
    }

    /**
     * Staging and cancelling suspend, but reading the staged record and removing it by local id
     * are plain calls on the caller's thread.
     */
    override suspend fun stageVisualAttachmentUpload(record: VisualAttachmentUploadRecord) {
        attachmentDelegate.stageVisualAttachmentUpload(record)
    }

    override fun stagedVisualAttachmentUpload(): VisualAttachmentUploadRecord? {
        return attachmentDelegate.stagedVisualAttachmentUpload()
    }

    override fun removeStagedVisualAttachmentUpload(localUploadId: String) {
        attachmentDelegate.removeStagedVisualAttachmentUpload(localUploadId)
    }

    override suspend fun cancelPendingVisualAttachmentUpload(localUploadId: String): Boolean {
        return attachmentDelegate.cancelPendingVisualAttachmentUpload(localUploadId)
    }

    /**
     * This and the check-in methods down to runPendingRetryRecovery forward to checkInDelegate.
     * That group also covers the MCP sign-in link, message feedback, stopping an action and the
     * safe retry queue.
     */
    override suspend fun resolveConnectedAccountRequirement(
        sessionId: String,
        resolutionReference: String,
    ): Boolean {
        return checkInDelegate.resolveConnectedAccountRequirement(sessionId, resolutionReference)
    }

    /**
     * A null retryIdempotencyKey is forwarded as null, and the outcome is returned without
     * inspection.
     */
    override suspend fun completeConnectionInteraction(
        sessionId: String,
        interactionId: String,
        retryIdempotencyKey: String?,
    ): CheckInSubmissionOutcome {
        return checkInDelegate.completeConnectionInteraction(sessionId, interactionId, retryIdempotencyKey)
    }

    override suspend fun requestMcpSignInLink(
        sessionId: String,
        interactionId: String,
    ): McpSignInLinkOutcome {
        return checkInDelegate.requestMcpSignInLink(sessionId, interactionId)
    }

    /**
     * Both selectedOptionId and message may be null. They are forwarded by position, after
     * interactionId and before retryIdempotencyKey.
     */
    override suspend fun answerSessionCheckIn(
        sessionId: String,
        interactionId: String,
        selectedOptionId: String?,
        message: String?,
        retryIdempotencyKey: String?,
    ): CheckInSubmissionOutcome {
        return checkInDelegate.answerSessionCheckIn(sessionId, interactionId, selectedOptionId, message, retryIdempotencyKey)
    }

    override suspend fun autoAnswerSecretShareReleases(snapshot: SessionSnapshot) {
        checkInDelegate.autoAnswerSecretShareReleases(snapshot)
    }

    /**
     * The verdict is a free string passed through without validation here.
     */
    override suspend fun submitMessageFeedback(
        sessionId: String,
        messageId: String,
        verdict: String,
        note: String?,
    ): Boolean {
        return checkInDelegate.submitMessageFeedback(sessionId, messageId, verdict, note)
    }

    override suspend fun stopSessionAction(actionId: String) {
        checkInDelegate.stopSessionAction(actionId)
    }

    /**
     * Cancelling by idempotency key goes to checkInDelegate, not messageDelegate, even though
     * sendSessionMessage is the method that returns a SafeRetryItem.
     */
    override fun cancelPendingSafeRetry(idempotencyKey: String): SafeRetryCancellationOutcome {
        return checkInDelegate.cancelPendingSafeRetry(idempotencyKey)
    }

    /**
     * Replaying and running recovery are separate entry points that are forwarded independently,
     * and no order between them is enforced here.
     */
    override suspend fun replayPendingRetries() {
        checkInDelegate.replayPendingRetries()
    }

    override suspend fun runPendingRetryRecovery() {
        checkInDelegate.runPendingRetryRecovery()
    }

    /**
     * This and the remaining provider and account-skill methods forward to
     * connectedSkillsDelegate.
     */
    override suspend fun refreshConnectedApps() {
        connectedSkillsDelegate.refreshConnectedApps()
    }

    /**
     * A null origin is forwarded, and a null outcome from the delegate is returned unchanged.
     */
    override suspend fun connectProvider(
        providerKey: String,
        origin: ConnectedAppConnectionOrigin?,
    ): ConnectedAccountConnectOutcome? {
        return connectedSkillsDelegate.connectProvider(providerKey, origin)
    }

    /**
     * The nullable connectionId sits between flowId and providerKey in the delegate's positional
     * order.
     */
    override suspend fun confirmConnectedProvider(
        flowId: String,
        providerKey: String,
        connectionId: String?,
    ): ConnectedAppConnectionOrigin? {
        return connectedSkillsDelegate.confirmConnectedProvider(flowId, providerKey, connectionId)
    }

    override suspend fun disconnectProvider(providerKey: String) {
        connectedSkillsDelegate.disconnectProvider(providerKey)
    }

    /**
     * This is kept apart from disconnectProvider, though both take only a providerKey.
     */
    override suspend fun disconnectAllProviderConnections(providerKey: String) {
        connectedSkillsDelegate.disconnectAllProviderConnections(providerKey)
    }

    /**
     * All three filters are nullable and forwarded by position, with nothing defaulted or clamped
     * here.
     */
    override suspend fun refreshAccountSkills(
        query: String?,
        category: String?,
        limit: Int?,
    ) {
        connectedSkillsDelegate.refreshAccountSkills(query, category, limit)
    }

    override suspend fun searchAccountSkillCatalog(query: String?) {
        connectedSkillsDelegate.searchAccountSkillCatalog(query)
    }

    override suspend fun loadAccountSkill(skillSlug: String) {
        connectedSkillsDelegate.loadAccountSkill(skillSlug)
    }

    /**
     * A null approvedContentHash is passed on unchanged.
     */
    override suspend fun importAccountSkill(
        source: String,
        approvedContentHash: String?,
    ) {
        connectedSkillsDelegate.importAccountSkill(source, approvedContentHash)
    }

    override fun dismissAccountSkillReview() {
        connectedSkillsDelegate.dismissAccountSkillReview()
    }

    /**
     * expectedVersion is passed through without comparison, so any version check happens beyond
     * this class. The same holds for disable, enable, remove, edit, undo and forget.
     */
    override suspend fun updateAccountSkill(
        skillSlug: String,
        expectedVersion: Int,
    ) {
        connectedSkillsDelegate.updateAccountSkill(skillSlug, expectedVersion)
    }

    override suspend fun disableAccountSkill(
        skillSlug: String,
        expectedVersion: Int,
    ) {
        connectedSkillsDelegate.disableAccountSkill(skillSlug, expectedVersion)
    }

    override suspend fun enableAccountSkill(
        skillSlug: String,
        expectedVersion: Int,
    ) {
        connectedSkillsDelegate.enableAccountSkill(skillSlug, expectedVersion)
    }

    override suspend fun removeAccountSkill(
        skillSlug: String,
        expectedVersion: Int,
    ) {
        connectedSkillsDelegate.removeAccountSkill(skillSlug, expectedVersion)
    }

    /**
     * content and rationale are both strings forwarded by position, so their order must match the
     * delegate's.
     */
    override suspend fun editAccountSkill(
        skillSlug: String,
        expectedVersion: Int,
        content: String,
        rationale: String,
    ) {
        connectedSkillsDelegate.editAccountSkill(skillSlug, expectedVersion, content, rationale)
    }

    /**
     * expectedVersion and targetVersion are both Int and forwarded by position, so swapping them
     * would still compile.
     */
    override suspend fun undoAccountSkill(
        skillSlug: String,
        expectedVersion: Int,
        targetVersion: Int,
        rationale: String,
    ) {
        connectedSkillsDelegate.undoAccountSkill(skillSlug, expectedVersion, targetVersion, rationale)
    }

    override suspend fun forgetAccountSkill(
        skillSlug: String,
        expectedVersion: Int,
        rationale: String,
    ) {
        connectedSkillsDelegate.forgetAccountSkill(skillSlug, expectedVersion, rationale)
    }

    /**
     * Every scheduled-task method takes a nullable sessionId and forwards it to the scheduled
     * delegate without substituting a current session.
     */
    override suspend fun refreshScheduledTasks(sessionId: String?) {
        scheduledDelegate.refreshScheduledTasks(sessionId)
    }

    override suspend fun pauseScheduledTask(sessionId: String?, scheduledTaskId: String) {
        scheduledDelegate.pauseScheduledTask(sessionId, scheduledTaskId)
    }

    override suspend fun resumeScheduledTask(sessionId: String?, scheduledTaskId: String) {
        scheduledDelegate.resumeScheduledTask(sessionId, scheduledTaskId)
    }

    override suspend fun deleteScheduledTask(sessionId: String?, scheduledTaskId: String) {
        scheduledDelegate.deleteScheduledTask(sessionId, scheduledTaskId)
    }

    override suspend fun runScheduledTaskNow(sessionId: String?, scheduledTaskId: String) {
        scheduledDelegate.runScheduledTaskNow(sessionId, scheduledTaskId)
    }

    /**
     * Both title and wakePolicy may be null, and they are forwarded as null, not replaced.
     */
    override suspend fun updateScheduledTask(
        sessionId: String?,
        scheduledTaskId: String,
        title: String?,
        wakePolicy: ScheduleSpecDto?,
    ) {
        scheduledDelegate.updateScheduledTask(sessionId, scheduledTaskId, title, wakePolicy)
    }

    /**
     * Like the other scheduled-task calls, this returns nothing; any history the delegate loads is
     * left to the composition's state, such as scheduledTasksState.
     */
    override suspend fun loadScheduledTaskRunHistory(sessionId: String?, scheduledTaskId: String) {
        scheduledDelegate.loadScheduledTaskRunHistory(sessionId, scheduledTaskId)
    }
}
