package space.pritezo.app.ui.state

import kotlinx.coroutines.launch
import space.pritezo.app.data.AgentSessionScreenState
import space.pritezo.app.data.PendingInteractionModel
import space.pritezo.app.data.SessionSnapshot
import space.pritezo.app.data.SessionSwitcherState
import space.pritezo.app.ui.conversation.ConversationProjection
import space.pritezo.app.ui.model.QuickCheckExactValueInput
import space.pritezo.app.ui.model.Receipt

internal open class BackendAgentSessionProjectionSupport(
    dependencies: BackendAgentExperienceDependencies
) : BackendAgentAttachmentSupport(dependencies) {
    /**
     * Reconciling the owner first means a session switch has already cleared old entries before
     * the new state is applied. Idle and Loading return early, so the initial load is not marked
     * complete while still waiting.
     */
    protected fun applySessionState(state: AgentSessionScreenState) {
        reconcileConversationOwner()
        when (state) {
            is AgentSessionScreenState.Loaded -> applySnapshot(state.snapshot, state)
            is AgentSessionScreenState.Empty -> applySnapshot(state.snapshot, state)
            AgentSessionScreenState.NeedsSignIn -> applySystemMessage("Sign in again to load your space.")
            AgentSessionScreenState.Offline -> {
                applySystemMessage("Your space can't be reached right now. It will refresh when the connection is back.")
            }
            AgentSessionScreenState.NeedsRetry -> {
                applySystemMessage("That needs one more try when the connection settles.")
            }
            is AgentSessionScreenState.Limited -> applySystemMessage(state.message)
            is AgentSessionScreenState.ServerRejected -> applySystemMessage(state.message)
            is AgentSessionScreenState.StaleOrRejected -> applySystemMessage(state.message)
            is AgentSessionScreenState.UnexpectedFailure -> applySystemMessage(state.message)
            AgentSessionScreenState.Idle,
            AgentSessionScreenState.Loading -> {
                // Still loading: only the state changes, the initial load is not complete yet.
                conversationFlow.value = conversationFlow.value.copy(sessionState = state)
                return
            }
        }
        // Loaded and Empty skip this copy because their state is handed to applySnapshot and
        // publishConversation instead.
        if (state !is AgentSessionScreenState.Loaded && state !is AgentSessionScreenState.Empty) {
            conversationFlow.value = conversationFlow.value.copy(sessionState = state)
        }
        // Error states also reach here, so a failure still ends the initial load. So does a
        // snapshot that applySnapshot discards for belonging to another session.
        initialConversationLoadCompleteFlow.value = true
    }

    /**
     * The owner is null when nothing is selected or the selected id matches no thread. Switching
     * from session A to session B replaces the conversation with B's pending local entries in
     * Loading state. An unchanged owner leaves everything as it is.
     */
    protected fun reconcileConversationOwner() {
        val switcher = repository.sessionSwitcherState.value
        val selected = switcher.threads
            .firstOrNull { it.session.sessionId == switcher.selectedSessionId }
            ?.session
        val owner = selected?.let { ConversationOwner(it.accountId, it.sessionId) }
        if (conversationFlow.value.owner != owner) {
            val local = owner?.sessionId?.let(::pendingLocalEntriesFor).orEmpty()
            conversationFlow.value = ConversationPresentation(
                entries = local,
                sessionState = AgentSessionScreenState.Loading,
                owner = owner
            )
        }
    }

    protected fun applySnapshot(
        snapshot: SessionSnapshot,
        state: AgentSessionScreenState
    ) {
        val selectedSessionId = repository.sessionSwitcherState.value.selectedSessionId
        // With no selection any snapshot is accepted. A late snapshot for a previously selected
        // session is dropped.
        if (selectedSessionId != null && snapshot.session.sessionId != selectedSessionId) {
            return
        }
        val previousSnapshot = latestSnapshot
        // This is computed before latestSnapshot is overwritten. The first snapshot yields false.
        val sameSessionOwner = previousSnapshot?.hasSameOwner(snapshot) == true
        latestSnapshot = snapshot
        workingTodoFlow.value = snapshot.workingTodo
        liveHandoffRepository.reconcile(
            sessionId = snapshot.session.sessionId,
            liveHandoff = snapshot.liveHandoff
        )
        updateCheckInState(snapshot, sameSessionOwner)
        canStopCurrentResponseFlow.value = canStopCurrentResponse(
            snapshot = snapshot,
            status = liveContinuityStatusFor(snapshot.session.sessionId)
        )
        val receipts = conversationReceipts(snapshot)
        publishSnapshotConversation(snapshot, receipts, state)
        maybeAutoAnswerSecretShareReleases(snapshot)
    }

    protected fun updateCheckInState(
        snapshot: SessionSnapshot,
        sameSessionOwner: Boolean
    ) {
        // This set must be updated before the submission filter below reads it.
        sessionOwnedCheckInIds = snapshot.pendingInteractions.items.map { it.interactionId }.toSet()
        // Within the same session, submissions survive only for interactions that are still
        // pending. A different session clears them all.
        checkInSubmissionsFlow.value = if (sameSessionOwner) {
            checkInSubmissionsFlow.value.filterKeys { it in sessionOwnedCheckInIds }
        } else {
            emptyMap()
        }
        val currentExactValueInputs = if (sameSessionOwner) exactValueInputsFlow.value else emptyMap()
        exactValueInputsFlow.value = snapshot.pendingInteractions.items
            .filterIsInstance<PendingInteractionModel.ExactInput>()
            .flatMap { interaction ->
                interaction.fields.map { field ->
                    val input = QuickCheckExactValueInput(
                        opaqueInputId = field.opaqueInputId,
                        label = field.label,
                        inputKind = field.inputKind
                    )
                    // An existing input is reused only if both its opaqueInputId and its checkInId
                    // still match. For example, field f stored under check-in c1 is reset to
                    // initial when f now belongs to c2. If an opaqueInputId repeats, toMap keeps
                    // the last entry.
                    field.opaqueInputId to (currentExactValueInputs[field.opaqueInputId]
                        ?.takeIf { it.checkInId == interaction.interactionId }
                        ?: QuickCheckExactValueReducer.initial(interaction.interactionId, input))
                }
            }
            .toMap()
    }

    /**
     * distinctBy keeps the first receipt for each id.
     */
    protected fun conversationReceipts(snapshot: SessionSnapshot): List<Receipt> {
        return snapshot.receipts
            .map { model -> model.toUiReceipt(sourceTurnId = model.sourceTurnId) }
            .distinctBy { it.id }
    }

    protected fun publishSnapshotConversation(
        snapshot: SessionSnapshot,
        receipts: Collection<Receipt>,
        state: AgentSessionScreenState
    ) {
        // This runs first so the pending-handoff queries below see state after settled handoffs
        // are retired.
        retireSettledLocalHandoffs(snapshot)
        // Current entries come before pending local ones, so the current entry wins when ids
        // collide.
        val localAttributionCandidates = (
            conversationEntries +
                pendingLocalEntriesFor(snapshot.session.sessionId)
            ).distinctBy { it.id }
        // Queued sends are appended after the projection, so they always follow the projected
        // entries.
        val projected = ConversationProjection.project(
            snapshot = snapshot,
            receipts = receipts,
            continuityStatus = liveContinuityStatusFor(snapshot.session.sessionId),
            awaitingLocalHandoff = pendingLocalHandoffsFor(snapshot.session.sessionId).isNotEmpty(),
            previous = localAttributionCandidates,
            localHandoffOwnerIds = pendingLocalHandoffOwnerIdsFor(snapshot.session.sessionId),
            canonicalMessageIdByLocalHandoffOwnerId =
                pendingLocalHandoffCanonicalMessageIdsByOwnerIdFor(snapshot.session.sessionId)
        ) + queuedSendEntriesFor(snapshot.session.sessionId)
        publishConversation(projected, state)
    }

    /**
     * Ownership is compared by session id only. Account id is not checked.
     */
    protected fun SessionSnapshot.hasSameOwner(other: SessionSnapshot): Boolean {
        return session.sessionId == other.session.sessionId
    }

    /**
     * The answer is launched on scope and not awaited. Each snapshot that holds a
     * SecretShareRelease starts another launch.
     */
    protected fun maybeAutoAnswerSecretShareReleases(snapshot: SessionSnapshot) {
        val hasSecretShareWork = snapshot.pendingInteractions.items.any { interaction ->
            interaction is PendingInteractionModel.SecretShareRelease
        }
        if (!hasSecretShareWork) return
        scope.launch {
            repository.autoAnswerSecretShareReleases(snapshot)
        }
    }
}
