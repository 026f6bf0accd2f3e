package space.pritezo.app.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import space.pritezo.app.api.ApiErrorMapper
import space.pritezo.app.api.EditableArtifactApi
import space.pritezo.app.api.dto.SaveEditableArtifactRequestDto
import space.pritezo.app.api.dto.SaveEditableArtifactResponseDto

/**
 * Failure states return their own message; Offline gets offline, all others fallback.
 */
private fun ScreenState<*>.artifactFailureMessage(
    fallback: String,
    offline: String,
): String = when (this) {
    is ScreenState.ServerRejected -> message
    is ScreenState.Limited -> message
    is ScreenState.UnexpectedFailure -> message
    ScreenState.Offline -> offline
    ScreenState.Idle,
    ScreenState.Loading,
    ScreenState.Empty,
    ScreenState.NeedsSignIn,
    is ScreenState.Loaded -> fallback
}

class EditableArtifactRepository(
    private val api: EditableArtifactApi,
    private val errorMapper: ApiErrorMapper,
    private val newBlockId: () -> String = { generatedEditableArtifactBlockId() },
) {
    private val artifactsFlow = MutableStateFlow<List<EditableArtifactSummaryModel>>(emptyList())
    private val artifactsSessionId = MutableStateFlow<String?>(null)
    private val editorFlow = MutableStateFlow<ScreenState<EditableArtifactEditorState>>(ScreenState.Idle)
    private val saveMutex = Mutex()

    // Every action that swaps the document in or out (open, close, upload) claims a new
    // generation, so a fetch or save that started earlier can tell it was overtaken and keep
    // its hands off the editor instead of repainting over the document the person moved to.
    private var openGeneration = 0L

    val artifacts: StateFlow<List<EditableArtifactSummaryModel>> = artifactsFlow.asStateFlow()
    val editor: StateFlow<ScreenState<EditableArtifactEditorState>> = editorFlow.asStateFlow()

    suspend fun refreshArtifacts(sessionId: String) {
        // Documents belong to one session. A refresh after the person has moved on must not
        // leave the previous session's documents standing in for this one while the fetch
        // goes out.
        if (artifactsSessionId.value != sessionId) {
            artifactsSessionId.value = sessionId
            artifactsFlow.value = emptyList()
        }
        try {
            val listed = api.listEditableArtifacts(sessionId).artifacts.map { it.toDomain() }
            // A response that raced a session switch must not repaint the new session with the
            // old one's documents.
            if (artifactsSessionId.value == sessionId) artifactsFlow.value = listed
        } catch (error: Exception) {
            // Catching Exception would also catch coroutine cancellation, which arrives as this
            // type. Rethrowing lets the caller's cancellation go through instead of being treated
            // as a failed refresh.
            if (error is CancellationException) throw error
            // A failed refresh leaves the list as it is.
        }
    }

    suspend fun uploadEditableArtifact(sessionId: String, fileName: String, text: String) {
        // The document id and title come from the file name.
        val artifactId = documentIdForUpload(fileName)
        val draft = EditableArtifactModel(
            artifactId = artifactId,
            artifactFormat = EditableArtifactFormat.DocumentBlockV1,
            title = documentTitleForUpload(fileName),
            blocks = parseUploadedDocumentBlocks(text) { newBlockId() },
            lastEditedBy = null,
            updatedAt = "",
        )
        val generation = nextOpenGeneration()
        // The draft is parsed before the generation is claimed, so a parse that throws leaves the
        // current editor untouched.
        editorFlow.value = ScreenState.Loading
        val settled: ScreenState<EditableArtifactEditorState> = try {
            val response = api.saveEditableArtifact(
                sessionId,
                artifactId,
                SaveEditableArtifactRequestDto(editableArtifactContentDto(artifactId, draft.title, draft.blocks)),
            )
            val loaded = uploadOutcome(sessionId, draft, response)
            // refreshArtifacts swallows its own failures, so a failed list refresh never turns a
            // completed upload into an error. Only cancellation escapes it.
            refreshArtifacts(sessionId)
            loaded
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // A failed upload shows its error in the editor.
            error.toScreenState(errorMapper)
        }
        if (openGeneration == generation) editorFlow.value = settled
    }

    private fun uploadOutcome(
        sessionId: String,
        draft: EditableArtifactModel,
        response: SaveEditableArtifactResponseDto,
    ): ScreenState<EditableArtifactEditorState> = when {
        // A "saved" status missing either revision or updatedAt is not treated as saved; it falls
        // through to the failure branch.
        response.status == "saved" && response.revision != null && response.updatedAt != null -> {
            ScreenState.Loaded(
                editableArtifactEditorFor(
                    sessionId = sessionId,
                    artifact = draft.copy(
                        lastEditedBy = EditableArtifactAuthor.Person,
                        updatedAt = response.updatedAt,
                    ),
                    revision = response.revision,
                ),
            )
        }

        // A document with this id already exists: the upload shows as a conflict against it.
        response.status == "stale" && response.current != null -> {
            val current = response.current.artifact.toDomain()
            // The editor's revision and document come from the server's copy, but the title and
            // blocks stay those of the upload. The uploaded text stays on screen, set against the
            // document it collided with.
            ScreenState.Loaded(
                editableArtifactEditorFor(
                    sessionId = sessionId,
                    artifact = current,
                    revision = response.current.revision,
                ).copy(
                    title = draft.title,
                    blocks = draft.blocks,
                    save = EditableArtifactSaveState.Conflict(
                        current = current,
                        currentRevision = response.current.revision,
                    ),
                ),
            )
        }

        else -> ScreenState.UnexpectedFailure(
            message = "That save didn't go through. Your edits are still here. Try again in a moment.",
        )
    }

    suspend fun openEditableArtifact(sessionId: String, artifactId: String) {
        val generation = nextOpenGeneration()
        editorFlow.value = ScreenState.Loading
        val fetched: ScreenState<EditableArtifactEditorState> = try {
            val envelope = api.getEditableArtifact(sessionId, artifactId)
            ScreenState.Loaded(
                editableArtifactEditorFor(
                    sessionId = sessionId,
                    artifact = envelope.artifact.toDomain(),
                    revision = envelope.revision,
                ),
            )
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            error.toScreenState(errorMapper)
        }
        // A fetch that raced a navigation must not flip the screen over to a document the
        // person has already walked away from.
        if (openGeneration == generation) editorFlow.value = fetched
    }

    fun closeEditor() {
        // Claim the generation before clearing: a fetch, save, or delete still in flight must
        // find that it no longer owns the editor.
        nextOpenGeneration()
        editorFlow.value = ScreenState.Idle
    }

    private fun nextOpenGeneration(): Long {
        openGeneration += 1
        return openGeneration
    }

    fun editTitle(text: String) = updateOpenEditor { it.withTitle(text) }

    fun editBlock(blockId: String, text: String) = updateOpenEditor { it.withBlockText(blockId, text) }

    fun addBlock(kind: DocumentBlockKind) = updateOpenEditor { it.withNewBlock(kind, newBlockId()) }

    fun removeBlock(blockId: String) = updateOpenEditor { it.withoutBlock(blockId) }

    fun moveBlock(blockId: String, delta: Int) = updateOpenEditor { it.withBlockMoved(blockId, delta) }

    fun editCodeLanguage(blockId: String, language: String) =
        updateOpenEditor { it.withCodeLanguage(blockId, language) }

    fun editTableCell(blockId: String, rowIndex: Int, columnIndex: Int, text: String) =
        updateOpenEditor { it.withTableCell(blockId, rowIndex, columnIndex, text) }

    fun addTableRow(blockId: String) = updateOpenEditor { it.withTableRowAdded(blockId) }

    fun removeTableRow(blockId: String, rowIndex: Int) =
        updateOpenEditor { it.withTableRowRemoved(blockId, rowIndex) }

    fun addTableColumn(blockId: String) = updateOpenEditor { it.withTableColumnAdded(blockId) }

    fun removeTableColumn(blockId: String, columnIndex: Int) =
        updateOpenEditor { it.withTableColumnRemoved(blockId, columnIndex) }

    suspend fun save() {
        val editor = openEditor() ?: return
        // A conflicted editor wants an explicit choice (adopt or overwrite), not a retry that
        // already lost once.
        if (editor.save is EditableArtifactSaveState.Conflict) return
        saveWithBaseRevision(editor, editor.baseRevision)
    }

    suspend fun deleteOpenArtifact() {
        val editor = openEditor() ?: return
        // This reads the current generation without claiming a new one. Edits made while the
        // delete is in flight leave the generation alone, so typing does not cost this call its
        // ownership.
        val generation = openGeneration
        try {
            api.deleteEditableArtifact(editor.sessionId, editor.artifactId)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // A failed delete lands in the save line; the document stays open.
            if (stillOwnsEditor(editor, generation)) {
                updateOpenEditor {
                    it.copy(
                        save = EditableArtifactSaveState.Failed(
                            error.toScreenState(errorMapper).artifactFailureMessage(
                                fallback = "That delete didn't go through. The document is still here. Try again in a moment.",
                                offline = "You're offline, so that delete didn't go through. The document is still here.",
                            ),
                        ),
                    )
                }
            }
            return
        }
        // The list is refreshed even when the person has moved away. refreshArtifacts drops the
        // result itself if the session has changed meanwhile.
        if (stillOwnsEditor(editor, generation)) closeEditor()
        refreshArtifacts(editor.sessionId)
    }

    fun adoptLatest() {
        val editor = openEditor() ?: return
        val conflict = editor.save as? EditableArtifactSaveState.Conflict ?: return
        // Adopting replaces the whole editor with the server's copy and its revision, discarding
        // local title and blocks. Nothing is sent to the server.
        editorFlow.value = ScreenState.Loaded(
            editableArtifactEditorFor(
                sessionId = editor.sessionId,
                artifact = conflict.current,
                revision = conflict.currentRevision,
            ),
        )
    }

    suspend fun overwriteLatest() {
        val editor = openEditor() ?: return
        val conflict = editor.save as? EditableArtifactSaveState.Conflict ?: return
        // Overwriting saves this person's document against the latest revision.
        saveWithBaseRevision(editor, conflict.currentRevision)
    }

    private fun openEditor(): EditableArtifactEditorState? =
        editorFlow.value.contentOrNull()

    private fun updateOpenEditor(transform: (EditableArtifactEditorState) -> EditableArtifactEditorState) {
        // When the editor is Idle, Loading or showing a failure, the edit is dropped rather than
        // queued.
        val editor = openEditor() ?: return
        editorFlow.value = ScreenState.Loaded(transform(editor))
    }

    private suspend fun saveWithBaseRevision(editor: EditableArtifactEditorState, baseRevision: String) {
        if (editor.title.isBlank()) {
            presentIfStillOpen(
                editor.copy(save = EditableArtifactSaveState.Failed("Give the document a title before saving.")),
            )
            return
        }
        // A person mashing Save must not stack requests against one revision: a second Save
        // while one is in flight is ignored.
        if (!saveMutex.tryLock()) return
        // tryLock does not suspend, so a Save that arrives while another holds the lock returns at
        // once instead of queueing behind it. The blank-title check above runs before the lock is
        // taken, so the finally below only ever unlocks a lock this call acquired.
        try {
            presentIfStillOpen(editor.copy(save = EditableArtifactSaveState.Saving))

            val settled = try {
                val response = api.saveEditableArtifact(
                    sessionId = editor.sessionId,
                    artifactId = editor.artifactId,
                    request = SaveEditableArtifactRequestDto(
                        artifact = editor.toContentDto(),
                        baseRevision = baseRevision,
                    ),
                )
                saveOutcome(editor, response)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // The content stays in the editor.
                editor.copy(
                    save = EditableArtifactSaveState.Failed(
                        error.toScreenState(errorMapper).artifactFailureMessage(
                            fallback = "That save didn't go through. Your edits are still here. Try again in a moment.",
                            offline = "You're offline, so that save didn't go through. Your edits are still here.",
                        ),
                    ),
                )
            }
            presentIfStillOpen(settled)
        } finally {
            saveMutex.unlock()
        }
    }

    private fun saveOutcome(editor: EditableArtifactEditorState, response: SaveEditableArtifactResponseDto): EditableArtifactEditorState =
        when {
            response.status == "saved" && response.revision != null && response.updatedAt != null ->
                editor.copy(
                    baseRevision = response.revision,
                    // The saved content becomes the committed document.
                    loaded = EditableArtifactModel(
                        artifactId = editor.artifactId,
                        artifactFormat = editor.artifactFormat,
                        title = editor.title,
                        blocks = editor.blocks,
                        lastEditedBy = EditableArtifactAuthor.Person,
                        updatedAt = response.updatedAt,
                    ),
                    save = EditableArtifactSaveState.Saved(updatedAt = response.updatedAt),
                )

            response.status == "stale" && response.current != null ->
                editor.copy(
                    save = EditableArtifactSaveState.Conflict(
                        current = response.current.artifact.toDomain(),
                        currentRevision = response.current.revision,
                    ),
                )

            // The server answered, but not with an outcome this build can show truthfully.
            else -> editor.copy(
                save = EditableArtifactSaveState.Failed(
                    message = "That save didn't go through. Your edits are still here. Try again in a moment.",
                ),
            )
        }

    // Both the generation and the document identity must still match. A close or another open
    // bumps the generation, and the id checks cover an editor that is no longer the same document.
    private fun stillOwnsEditor(
        started: EditableArtifactEditorState,
        generation: Long,
    ): Boolean {
        val editor = openEditor() ?: return false
        return openGeneration == generation &&
            editor.sessionId == started.sessionId &&
            editor.artifactId == started.artifactId
    }

    private fun presentIfStillOpen(settled: EditableArtifactEditorState) {
        val current = openEditor() ?: return
        // Ownership here is matched by session and artifact id, not by generation, so a result
        // still lands on an editor showing the same document.
        if (current.sessionId != settled.sessionId || current.artifactId != settled.artifactId) return
        // Settling the save must not swallow keystrokes that landed while the request flew: the
        // person's unsaved words survive their own finished save.
        editorFlow.value = ScreenState.Loaded(
            settled.copy(title = current.title, blocks = current.blocks),
        )
    }
}
