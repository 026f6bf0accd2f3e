/*
 * Keeps an observable list of one account's files, loaded from the API page by page with cursors.
 * bindAccount switches accounts and bumps a generation number. refresh and loadMore run one at a
 * time under a mutex and note the generation when they start. They drop any result or error once
 * that number no longer matches. refresh rebuilds the list from the first page and loadMore
 * appends the next one; both reject a cursor the server has already returned.
 */
package space.pritezo.app.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import space.pritezo.app.api.AccountFileApi
import space.pritezo.app.api.AccountFileSearchItemDto
import space.pritezo.app.api.ApiError

/**
 * Snapshot of the current account's files. The generation counter lets responses that arrive
 * after an account change be ignored.
 */
class AccountFileRepository(private val api: AccountFileApi) {
    private val stateFlow = MutableStateFlow(AccountFilesState())
    val state: StateFlow<AccountFilesState> = stateFlow.asStateFlow()

    private val requests = Mutex()
    private var accountId: String? = null
    /**
     * Incremented on each account change; a request compares its captured value against it after
     * every API call.
     */
    private var generation: Long = 0
    /**
     * Pages currently shown, so refresh knows how many to re-read; starting at 1 makes a first
     * refresh read one page.
     */
    private var loadedPages: Int = 1
    /**
     * Cursors returned since the last refresh or account change, checked by loadMore to catch a
     * server that loops.
     */
    private var returnedCursors: Set<String> = emptySet()

    fun bindAccount(nextAccountId: String?) {
        // Rebinding the same account keeps the list and leaves in-flight requests valid.
        if (accountId == nextAccountId) return
        accountId = nextAccountId
        generation += 1
        loadedPages = 1
        returnedCursors = emptySet()
        // Because the state is cleared here, requests that finish after a switch only need to stay
        // silent.
        stateFlow.value = AccountFilesState()
    }

    suspend fun refresh(): Unit = requests.withLock {
        if (accountId == null) {
            stateFlow.value = stateFlow.value.copy(error = LOAD_FAILURE)
            return@withLock
        }

        val requestGeneration = generation
        val previous = stateFlow.value
        // Old files stay visible while loading; previous is kept so a failure can restore it with
        // the error set.
        stateFlow.value = previous.copy(loading = true, error = null)
        try {
            val window = readViewedWindow(requestGeneration)
            // Null means the account changed mid-read, so the new account's empty state is left
            // untouched.
            if (window != null) {
                loadedPages = window.pages
                returnedCursors = window.returnedCursors
                stateFlow.value = AccountFilesState(
                    files = window.files,
                    loaded = true,
                    nextCursor = window.nextCursor,
                )
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            // An error from the old account must not show on the new one.
            if (requestGeneration == generation) {
                stateFlow.value = previous.copy(error = LOAD_FAILURE)
            }
        } finally {
            // After a switch, bindAccount already produced a fresh state with loading false.
            if (requestGeneration == generation) stateFlow.value = stateFlow.value.copy(loading = false)
        }
    }

    suspend fun loadMore(): Unit = requests.withLock {
        val previous = stateFlow.value
        // With no next cursor the list is complete, and the state is left unchanged.
        val cursor = previous.nextCursor ?: return@withLock
        if (accountId == null) return@withLock
        val requestGeneration = generation
        stateFlow.value = previous.copy(loading = true, error = null)
        try {
            val response = api.listAccountFiles(cursor)
            if (requestGeneration != generation) return@withLock
            // A repeated cursor would make pages cycle forever, so it is treated as malformed and
            // ends in the load error.
            if (response.nextCursor != null && response.nextCursor in returnedCursors) {
                throw ApiError.MalformedResponse()
            }
            // Keyed by file reference: an existing file keeps its place but takes newer data, so
            // [a,b] plus page [b,c] gives [a,b',c].
            val loadedFiles = LinkedHashMap<String, AccountFileModel>()
            previous.files.forEach { loadedFiles[it.fileReference] = it }
            response.files.forEach { loadedFiles[it.fileReference] = it.toDomain() }

            loadedPages += 1
            response.nextCursor?.let { returnedCursors = returnedCursors + it }
            stateFlow.value = previous.copy(
                files = loadedFiles.values.toList(),
                nextCursor = response.nextCursor,
            )
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            if (requestGeneration == generation) {
                stateFlow.value = previous.copy(error = LOAD_FAILURE)
            }
        } finally {
            if (requestGeneration == generation) stateFlow.value = stateFlow.value.copy(loading = false)
        }
    }

    private data class FileWindow(
        val files: List<AccountFileModel>,
        val nextCursor: String?,
        val pages: Int,
        val returnedCursors: Set<String>,
    )

    // Re-reads as many pages as were loaded before; null if the account changed meanwhile.
    private suspend fun readViewedWindow(requestGeneration: Long): FileWindow? {
        val loadedFiles = LinkedHashMap<String, AccountFileModel>()
        val seenCursors = mutableSetOf<String>()
        var cursor: String? = null
        var pagesRead = 0
        /**
         * With loadedPages 3 and enough pages, this reads three and returns the third page's next
         * cursor for loadMore to continue from.
         */
        do {
            val response = api.listAccountFiles(cursor)
            if (requestGeneration != generation) return null
            response.files.forEach { loadedFiles[it.fileReference] = it.toDomain() }
            cursor = response.nextCursor
            // add returns false for a cursor seen earlier in this read.
            if (cursor != null && !seenCursors.add(cursor)) throw ApiError.MalformedResponse()
            pagesRead += 1
        } while (cursor != null && pagesRead < loadedPages)

        return FileWindow(
            files = loadedFiles.values.toList(),
            nextCursor = cursor,
            pages = pagesRead,
            returnedCursors = seenCursors,
        )
    }

    private fun AccountFileSearchItemDto.toDomain() = AccountFileModel(
        fileReference,
        source,
        title,
        mimeType,
        byteSize,
        updatedAt,
        artifactId,
        artifactSessionId,
    )

    private companion object {
        const val LOAD_FAILURE = "Your files couldn't load. Try again when you're ready."
    }
}
