/*
 * Shows a preview of one saved item at a time and publishes it through a nullable state flow,
 * where null means no preview is open. preview cancels any earlier load, picks one of three
 * loading routes from the item's account file reference and name, and swaps the result in through
 * replaceState, which hands the replaced state to closePdfPreview when its content changes.
 * saveToDevice works from the current state: account files go through the account file API, loaded
 * bytes are written to a chosen path, and otherwise the state's download URL is opened. Background
 * saves change the status message only while the same item or reference is still shown.
 */
package space.pritezo.desktop

import java.awt.Component
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import space.pritezo.app.api.AccountFileApi
import space.pritezo.app.api.ApiError
import space.pritezo.app.api.SessionActionApi
import space.pritezo.app.ui.media.isServerDerivativeImageFileName
import space.pritezo.app.ui.model.SavedItem
import space.pritezo.app.ui.result.SavedFilePreviewCopy

/**
 * Loads and writes run on ioDispatcher, which is Dispatchers.IO unless another is passed. All
 * launched work uses scope, so cancelling that scope stops pending loads and saves.
 */
internal class DesktopSavedFilePreviewController(
    private val scope: CoroutineScope,
    private val api: SessionActionApi,
    private val accountFileApi: AccountFileApi,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    private val mutableState = MutableStateFlow<DesktopSavedFilePreviewState?>(null)
    val state: StateFlow<DesktopSavedFilePreviewState?> = mutableState.asStateFlow()
    /**
     * Holds the load in flight for the current preview, so a newer preview or close can cancel it
     * before it overwrites state.
     */
    private var loadJob: Job? = null

    fun preview(item: SavedItem) {
        // Cancelling first keeps a slow earlier load from replacing the newer item's state. The
        // cancelled job's finally block still releases anything it had loaded.
        loadJob?.cancel()
        loadJob = null
        val actionId = item.actionId
        val fileId = item.fileId
        // Without an account file reference, the session route needs both ids. A null or blank
        // actionId or fileId ends here with an Unavailable state, and no job is launched.
        if (
            item.accountFileReference == null &&
            (actionId.isNullOrBlank() || fileId.isNullOrBlank())
        ) {
            replaceState(
                DesktopSavedFilePreviewState(
                    item = item,
                    loading = false,
                    content = DesktopSavedFilePreviewContent.Unavailable,
                    error = "That saved file couldn't load. Try again.",
                ),
            )
            return
        }

        // This state is built from the item alone and published at once, so the view switches to
        // the new item before loading starts. Its other fields take the constructor defaults.
        replaceState(DesktopSavedFilePreviewState(item = item))
        loadJob = scope.launch {
            var completedState: DesktopSavedFilePreviewState? = null
            try {
                // An account file whose name passes isServerDerivativeImageFileName loads with
                // both the display and content loaders. Any other account file loads content only.
                // Items without a reference use the session saved-file calls.
                val loadedState = if (
                    item.accountFileReference != null &&
                    isServerDerivativeImageFileName(item.name)
                ) {
                    loadDesktopAccountFileDisplayPreviewState(
                        item = item,
                        loadDisplay = accountFileApi::getAccountFileDisplay,
                        loadContent = accountFileApi::getAccountFileContent,
                        ioDispatcher = ioDispatcher,
                    )
                } else if (item.accountFileReference != null) {
                    loadDesktopAccountFilePreviewState(
                        item = item,
                        loadContent = accountFileApi::getAccountFileContent,
                        ioDispatcher = ioDispatcher,
                    )
                } else {
                    loadDesktopSavedFilePreviewState(
                        item = item,
                        loadAccess = {
                            api.getSessionSavedFile(
                                actionId = requireNotNull(actionId),
                                fileId = requireNotNull(fileId),
                            )
                        },
                        loadContent = {
                            api.getSessionSavedFileContent(
                                actionId = requireNotNull(actionId),
                                fileId = requireNotNull(fileId),
                            )
                        },
                        ioDispatcher = ioDispatcher,
                    )
                }
                // If ensureActive throws because the job was cancelled, completedState is still
                // set, so the finally block passes the loaded state to closePdfPreview instead of
                // dropping it.
                completedState = loadedState
                ensureActive()
                replaceState(loadedState)
                // Cleared after publishing, because the state now lives in mutableState and
                // replaceState releases it when it is replaced.
                completedState = null
            } catch (cause: CancellationException) {
                // Rethrown so that the Exception branch below does not report cancellation as a
                // load error.
                throw cause
            } catch (cause: ApiError.NotFound) {
                // A cancelled job stops here rather than writing an error for an item that may no
                // longer be shown.
                ensureActive()
                replaceState(
                    DesktopSavedFilePreviewState(
                        item = item,
                        loading = false,
                        error = "That file is no longer available.",
                        unavailable = true,
                    ),
                )
            } catch (cause: Exception) {
                ensureActive()
                replaceState(
                    DesktopSavedFilePreviewState(
                        item = item,
                        loading = false,
                        error = "That saved file couldn't load. Try again.",
                    ),
                )
            } finally {
                // Release a loaded preview that never became the current state.
                completedState?.let(::closePdfPreview)
            }
        }
    }

    fun close() {
        loadJob?.cancel()
        loadJob = null
        replaceState(null)
    }

    fun dispose() {
        close()
    }

    /**
     * Does nothing when no preview is open. An account reference takes priority even if bytes were
     * loaded. Without a reference, missing bytes fall back to the browser hand-off.
     */
    fun saveToDevice(chooserParent: Component?) {
        val preview = mutableState.value ?: return
        val bytes = preview.contentBytes
        val reference = preview.item.accountFileReference
        if (reference != null) {
            // A chooser that throws becomes a status message. A null destination returns without
            // changing state.
            val destination = runCatching {
                chooseSavedFileDestination(chooserParent, preview.displayName)
            }.getOrElse {
                mutableState.value = preview.copy(
                    statusMessage = "That file couldn't be saved. Try again.",
                )
                return
            } ?: return
            saveAccountFile(reference, destination)
            return
        }
        if (bytes == null) {
            handOffSavedFileDownload(preview)
            return
        }

        val destination = runCatching {
            chooseSavedFileDestination(chooserParent, preview.displayName)
        }.getOrElse {
            mutableState.value = preview.copy(
                statusMessage = "That file couldn't be saved. Try again.",
            )
            return
        } ?: return
        writeSavedFile(bytes, destination)
    }

    private fun saveAccountFile(reference: String, destination: Path) {
        scope.launch {
            val message = try {
                writeDesktopAccountFile(
                    api = accountFileApi,
                    fileReference = reference,
                    destination = { destination },
                    ioDispatcher = ioDispatcher,
                )
                // The success message names only the destination's file name, not the full path.
                SavedFilePreviewCopy.savedToLabel(destination.fileName.toString())
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: ApiError.NotFound) {
                // On NotFound, the still-shown preview loses its content and bytes and is marked
                // unavailable. Because the content changes from non-null to null, replaceState
                // releases the old state.
                mutableState.value?.let { current ->
                    if (current.item.accountFileReference == reference) {
                        replaceState(
                            current.copy(
                                content = null,
                                contentBytes = null,
                                error = "That file is no longer available.",
                                unavailable = true,
                            ),
                        )
                    }
                }
                "That file is no longer available."
            } catch (cause: Exception) {
                "That file couldn't be saved. Try again."
            }
            // The status is written only when the shown preview still has the same reference, so
            // an item opened meanwhile keeps its own state.
            mutableState.value?.let { current ->
                if (current.item.accountFileReference == reference) {
                    mutableState.value = current.copy(statusMessage = message)
                }
            }
        }
    }

    private fun handOffSavedFileDownload(preview: DesktopSavedFilePreviewState) {
        val authorizedDownloadUrl = preview.downloadUrl
        if (authorizedDownloadUrl.isNullOrBlank()) {
            mutableState.value = preview.copy(
                statusMessage = "That file couldn't be saved. Try again.",
            )
            return
        }

        // A successful result only means the address was handed off. The controller does not
        // follow the download afterwards.
        val handoff = openDesktopWebAddress(authorizedDownloadUrl)
        if (handoff.isSuccess) {
            mutableState.value = preview.copy(
                statusMessage = "Your browser is downloading this file.",
            )
        }
        if (handoff.isFailure) {
            mutableState.value = preview.copy(
                statusMessage = "That file couldn't be saved. Try again.",
            )
        }
    }

    private fun writeSavedFile(bytes: ByteArray, destination: Path) {
        // The item is captured before launching. Messages are written only if the current item is
        // the same instance (===), so a later preview of another SavedItem object, even an equal
        // one, suppresses them.
        val owner = mutableState.value?.item
        scope.launch {
            try {
                withContext(ioDispatcher) {
                    // Write to a temporary sibling file, then replace the destination with it.
                    desktopAtomicWriteBytes(destination, bytes)
                }
                mutableState.value?.takeIf { it.item === owner }?.let { current ->
                    mutableState.value = current.copy(
                        statusMessage = SavedFilePreviewCopy.savedToLabel(destination.fileName.toString()),
                    )
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                mutableState.value?.takeIf { it.item === owner }?.let { current ->
                    mutableState.value = current.copy(
                        statusMessage = "That file couldn't be saved. Try again.",
                    )
                }
            }
        }
    }

    /**
     * Release is skipped when both states hold the identical content object. For example,
     * copy(statusMessage = ...) keeps the content and releases nothing, while a state whose
     * content is null releases the previous state. Direct assignments to mutableState.value
     * elsewhere bypass this check, which fits because they only copy the state while keeping its
     * content.
     */
    private fun replaceState(next: DesktopSavedFilePreviewState?) {
        val previous = mutableState.value
        mutableState.value = next
        // Release the previous preview's resources once its content is replaced.
        if (previous?.content !== next?.content) {
            previous?.let(::closePdfPreview)
        }
    }
}
