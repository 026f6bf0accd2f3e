/*
 * Connects the agent-experience UI calls to the account-file, kept-browser-tab and
 * editable-artifact repositories. Suspending work is launched in `scope` and returns at once,
 * while in-memory editor edits call straight through. `start()` starts collectors that feed shared
 * flows: the account-file refresh trigger, session state, the selected session's live continuity,
 * upload events, connected apps, memory items and the initial backend load. After a delete, save
 * or overwrite of an editable artifact, the account file list is refreshed only while
 * `accountFilesVisible` is true. Each call to `start()` launches another full set of collectors.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import space.pritezo.app.data.AccountFilesState
import space.pritezo.app.data.DocumentBlockKind
import space.pritezo.app.data.KeptBrowserTabsContent
import space.pritezo.app.data.LiveSessionContinuityStatus
import space.pritezo.app.data.MemoryScreenState
import space.pritezo.app.data.ScreenState
import space.pritezo.app.ui.model.MemoryItem
import space.pritezo.app.ui.settings.MemoryScreenCopy

internal class BackendAgentExperienceDelegate(
    dependencies: BackendAgentExperienceDependencies,
) : BackendAgentAccountDeletionCommands(dependencies), AgentExperience {
    /**
     * Exposes the repository's own flow, so collectors see the repository's emissions with no
     * mapping in between.
     */
    override val accountFiles: StateFlow<AccountFilesState> = accountFileRepository.state
    override val keptBrowserTabs: StateFlow<ScreenState<KeptBrowserTabsContent>> = keptBrowserTabsRepository.state

    override fun refreshKeptBrowserTabs() {
        // Launching lets callers on the UI thread return immediately; failures surface only
        // through the repository's state or the scope.
        scope.launch { keptBrowserTabsRepository.refresh() }
    }

    override fun requestKeptBrowserTabClose(ref: String) {
        scope.launch { keptBrowserTabsRepository.requestClose(ref) }
    }

    override fun setAccountFilesVisible(visible: Boolean) {
        // Setting this to true makes the first collector in `start()` compute a non-null basis
        // that differs from the earlier null, which triggers an account-file refresh.
        accountFilesVisible.value = visible
    }

    override fun refreshAccountSetup() {
        scope.launch {
            loadMe()
        }
    }

    override fun refreshAccountFiles() {
        scope.launch {
            // Both calls run in order in one coroutine, so the file refresh starts only after
            // `loadMe()` returns.
            loadMe()
            accountFileRepository.refresh()
        }
    }

    override fun loadMoreAccountFiles() {
        scope.launch { accountFileRepository.loadMore() }
    }

    override fun refreshSessionEditableArtifacts(sessionId: String) {
        scope.launch { editableArtifactRepository.refreshArtifacts(sessionId) }
    }

    override fun openEditableArtifact(sessionId: String, artifactId: String) {
        scope.launch { editableArtifactRepository.openEditableArtifact(sessionId, artifactId) }
    }

    override fun uploadEditableArtifact(sessionId: String, fileName: String, text: String) {
        scope.launch { editableArtifactRepository.uploadEditableArtifact(sessionId, fileName, text) }
    }

    override fun deleteEditableArtifact() {
        scope.launch {
            editableArtifactRepository.deleteOpenArtifact()
            // While the list is hidden, no refresh happens here; reopening the list later
            // refreshes it through the null-to-non-null change in `start()`.
            if (accountFilesVisible.value) accountFileRepository.refresh()
        }
    }

    /**
     * These editor operations are not launched, so they run synchronously on the caller's thread.
     */
    override fun closeEditableArtifactEditor() = editableArtifactRepository.closeEditor()

    override fun editEditableArtifactTitle(text: String) =
        editableArtifactRepository.editTitle(text)

    override fun editEditableArtifactBlock(blockId: String, text: String) =
        editableArtifactRepository.editBlock(blockId, text)

    override fun addEditableArtifactBlock(kind: DocumentBlockKind) =
        editableArtifactRepository.addBlock(kind)

    override fun removeEditableArtifactBlock(blockId: String) =
        editableArtifactRepository.removeBlock(blockId)

    override fun moveEditableArtifactBlock(blockId: String, delta: Int) =
        editableArtifactRepository.moveBlock(blockId, delta)

    override fun editEditableArtifactCodeLanguage(blockId: String, language: String) =
        editableArtifactRepository.editCodeLanguage(blockId, language)

    override fun editEditableArtifactTableCell(
        blockId: String,
        rowIndex: Int,
        columnIndex: Int,
        text: String,
    ) = editableArtifactRepository.editTableCell(blockId, rowIndex, columnIndex, text)

    override fun addEditableArtifactTableRow(blockId: String) =
        editableArtifactRepository.addTableRow(blockId)

    override fun removeEditableArtifactTableRow(blockId: String, rowIndex: Int) =
        editableArtifactRepository.removeTableRow(blockId, rowIndex)

    override fun addEditableArtifactTableColumn(blockId: String) =
        editableArtifactRepository.addTableColumn(blockId)

    override fun removeEditableArtifactTableColumn(blockId: String, columnIndex: Int) =
        editableArtifactRepository.removeTableColumn(blockId, columnIndex)

    override fun saveEditableArtifact() {
        scope.launch {
            editableArtifactRepository.save()
            if (accountFilesVisible.value) accountFileRepository.refresh()
        }
    }

    /**
     * Unlike `overwriteLatestEditableArtifact`, adopting is synchronous and does not refresh
     * account files.
     */
    override fun adoptLatestEditableArtifact() = editableArtifactRepository.adoptLatest()

    override fun overwriteLatestEditableArtifact() {
        scope.launch {
            editableArtifactRepository.overwriteLatest()
            if (accountFilesVisible.value) accountFileRepository.refresh()
        }
    }

    /**
     * Seven independent coroutines are launched, so a failure or slow collection in one does not
     * hold back the others.
     */
    fun start() {
        scope.launch {
            // While account files are visible, refresh them whenever thread revisions or live statuses change.
            combine(
                repository.sessionSwitcherState,
                repository.liveContinuityStatuses,
                accountFilesVisible,
            ) { switcher, statuses, visible ->
                if (!visible) {
                    // A hidden list maps to null, and `distinctUntilChanged` collapses repeated
                    // nulls, so revision changes while hidden cause no refreshes.
                    null
                } else {
                    // Threads are sorted by session id, so a reorder alone does not count as a
                    // change. For example, [b@2, a@1] and [a@1, b@2] both give [(a,1),(b,2)]. Only
                    // completed request ids and `resumingStream` of each status take part, so
                    // changes to other status fields do not trigger a refresh.
                    switcher.threads.map { it.session.sessionId to it.revision }.sortedBy { it.first } to
                        statuses.mapValues { status ->
                            status.value.completedRequestIds to status.value.resumingStream
                        }
                }
            }.distinctUntilChanged()
                .collect { filesBasis ->
                    if (filesBasis != null) accountFileRepository.refresh()
                }
        }
        scope.launch {
            repository.sessionState.collect(::applySessionState)
        }
        scope.launch {
            combine(
                repository.sessionSwitcherState,
                repository.liveContinuityStatuses,
            ) { switcher, statuses ->
                val sessionId = switcher.selectedSessionId
                // With no selected session, the default status is used, so `distinctUntilChanged`
                // still compares stable values.
                SelectedLiveContinuity(
                    sessionId = sessionId,
                    status = sessionId?.let(statuses::get) ?: LiveSessionContinuityStatus(),
                )
            }.distinctUntilChanged().collect(::applySelectedLiveContinuity)
        }
        scope.launch {
            repository.visualAttachmentUploadEvents.collect(::applyVisualAttachmentUploadState)
        }
        scope.launch {
            repository.connectedAppsState.collect(::applyConnectedAppsState)
        }
        scope.launch {
            // Any state other than `Loaded` publishes an empty list rather than keeping the
            // previous items.
            repository.memoryState.collect { state ->
                memoryFlow.value = (state as? MemoryScreenState.Loaded)?.items?.map { memory ->
                    MemoryItem(
                        id = memory.entryId,
                        text = memory.summary,
                        fromLabel = MemoryScreenCopy.detailLabel(
                            kind = memory.kind,
                            interpretationKind = memory.interpretationKind,
                            lifecycleStatus = memory.lifecycleStatus,
                        ),
                    )
                }.orEmpty()
            }
        }
        scope.launch {
            // This runs in its own coroutine, so a long initial load does not delay the collectors
            // launched above.
            loadInitialBackendState()
        }
    }
    fun applySelectedLiveContinuity(selected: SelectedLiveContinuity) {
        // Drops an emission whose session is no longer the current selection, so a late value
        // cannot overwrite the newer session's conversation.
        if (selected.sessionId != repository.sessionSwitcherState.value.selectedSessionId) return
        reconcileConversationOwner()
        retireAcceptedLocalHandoffsForLiveStatuses(repository.liveContinuityStatuses.value)
        val selectedSessionId = selected.sessionId
        val liveContinuity = selected.status
        val selectedSnapshot = latestSnapshot
        // The cached snapshot counts only when it belongs to the selected session; otherwise it is
        // treated as absent.
        val snapshot = selectedSnapshot
            ?.takeIf { it.session.sessionId == selectedSessionId }
        val baseConversation = conversationEntries
        // Evaluated with the possibly null snapshot, so whether stopping is offered follows the
        // same snapshot check as the presentation below.
        canStopCurrentResponseFlow.value = canStopCurrentResponse(snapshot, liveContinuity)
        // Without a matching snapshot, the default status is passed, so no live recovery state is
        // shown for a session whose data has not arrived.
        val entries = baseConversation.withLiveRecoveryPresentation(
            status = liveContinuity.takeIf { snapshot != null } ?: LiveSessionContinuityStatus(),
            awaitingLocalHandoff = pendingLocalHandoffsFor(selectedSessionId).isNotEmpty(),
            sessionActivity = snapshot?.session?.currentActivity,
            conversationOwnerId = selectedSessionId,
            localHandoffOwnerId = currentLocalHandoffOwnerId(),
        )
        publishConversation(entries)
        // Auto-answering runs only when a snapshot for the selected session exists, after the
        // conversation has been published.
        snapshot?.let(::maybeAutoAnswerSecretShareReleases)
    }

}
