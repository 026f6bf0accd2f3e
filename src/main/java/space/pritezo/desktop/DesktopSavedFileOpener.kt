/*
 * Opens a saved item on the desktop and reports progress through a nullable status flow. open
 * checks the item synchronously, sets an opening label, then launches a coroutine on the supplied
 * scope that takes one of two paths. Items with an account file reference are downloaded by helper
 * functions and opened. Other items are fetched through the session API, written into the
 * saved-files directory under the app data root on the IO dispatcher, and opened. Failures become
 * user-facing messages, except cancellation, which is rethrown.
 */
package space.pritezo.desktop

import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import space.pritezo.app.api.AccountFileApi
import space.pritezo.app.api.AccountFileContent
import space.pritezo.app.api.ApiError
import space.pritezo.app.api.SessionApi
import space.pritezo.app.ui.media.isServerDerivativeImageFileName
import space.pritezo.app.ui.model.SavedItem
import space.pritezo.app.ui.result.SavedFilePreviewCopy

class DesktopSavedFileOpener(
    private val scope: CoroutineScope,
    private val api: SessionApi,
    private val accountFileApi: AccountFileApi,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Stays null until the first open call, then holds the latest label or message, written both
     * before launch and from the coroutine.
     */
    private val _status = MutableStateFlow<String?>(null)
    val status: StateFlow<String?> = _status.asStateFlow()

    fun open(item: SavedItem) {
        val actionId = item.actionId
        val fileId = item.fileId
        val fileReference = item.accountFileReference
        // Items without an account reference need both ids. A null or blank one sets the not-ready
        // message and returns before any coroutine starts.
        if (item.accountFileReference == null) {
            if (actionId.isNullOrBlank() || fileId.isNullOrBlank()) {
                _status.value = "That saved file isn't ready to open yet."
                return
            }
        }
        _status.value = SavedFilePreviewCopy.openingLabel(item.name)
        scope.launch {
            try {
                // fileReference was captured before launch, so this branch matches the check made
                // at the top of open.
                if (fileReference != null) {
                    openAccountFile(
                        item = item,
                        fileReference = fileReference,
                    )
                } else {
                    // requireNotNull cannot fail here, because the guard above already returned on
                    // null ids in this branch. Metadata and bytes come from two separate calls.
                    val access = api.getSessionSavedFile(requireNotNull(actionId), requireNotNull(fileId))
                    val content =
                        AccountFileContent(
                            title = access.title ?: item.name,
                            mimeType = access.mimeType.orEmpty(),
                            bytes = api.getSessionSavedFileContent(actionId, fileId),
                        )
                    withContext(ioDispatcher) {
                        val savedFilesRoot = DesktopAppData.root.resolve("saved-files")
                        Files.createDirectories(savedFilesRoot)
                        val targetName = safeSavedFileName(content.title, fileId)
                        // A rejected name throws before anything is written, and it surfaces as
                        // the generic couldn't-open message.
                        if (!isSafeDesktopExternalOpenFileName(targetName)) {
                            throw IllegalArgumentException("unsafe_saved_file_type")
                        }
                        // normalize removes dot segments, so the parent check below compares the
                        // real location.
                        val target =
                            savedFilesRoot.resolve(targetName).normalize()
                        // The resolved file must stay directly inside the saved-files directory.
                        require(target.parent != null && target.parent.sameWindowsPath(savedFilesRoot)) { "invalid_saved_file_name" }
                        desktopAtomicWriteBytes(target, content.bytes)
                        openLocalSavedFile(target)
                    }
                }
                _status.value = SavedFilePreviewCopy.openedLabel(item.name)
            } catch (error: CancellationException) {
                throw error
            } catch (error: ApiError.NotFound) {
                _status.value = "That file is no longer available."
            } catch (error: Exception) {
                _status.value = "That saved file couldn't open. Try again."
            }
        }
    }

    private suspend fun openAccountFile(
        item: SavedItem,
        fileReference: String,
    ) {
        val savedFilesRoot = DesktopAppData.root.resolve("saved-files")
        val target =
            if (isServerDerivativeImageFileName(item.name)) {
                downloadDesktopAccountFileDisplayForOpen(
                    accountFileApi,
                    fileReference,
                    item.name,
                    savedFilesRoot,
                    ioDispatcher,
                )
            } else {
                downloadDesktopAccountFileForOpen(
                    accountFileApi,
                    fileReference,
                    savedFilesRoot,
                    ioDispatcher,
                )
            }
        withContext(ioDispatcher) {
            openLocalSavedFile(target)
        }
    }
}
