/*
 * Keeps the kept-browser-tabs screen state in a StateFlow and updates it from the API. Both
 * refresh and requestClose run under one mutex, and both end in read, which loads the list. If
 * that load fails, read keeps the earlier content with an error message. If nothing was loaded
 * yet, it turns the failure into an error state instead. clear resets the state to Idle.
 */
package space.pritezo.app.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import space.pritezo.app.api.ApiError
import space.pritezo.app.api.ApiErrorMapper
import space.pritezo.app.api.CommonApiErrorMapper
import space.pritezo.app.api.KeptBrowserTabsApi

class KeptBrowserTabsRepository(
    private val api: KeptBrowserTabsApi,
    private val errorMapper: ApiErrorMapper = CommonApiErrorMapper,
) {
    /**
     * Shared by refresh and requestClose, so a close snapshot, its request and the follow-up read
     * are never interleaved with another locked call.
     */
    private val requestMutex = Mutex()
    private val mutableState = MutableStateFlow<ScreenState<KeptBrowserTabsContent>>(ScreenState.Idle)
    val state: StateFlow<ScreenState<KeptBrowserTabsContent>> = mutableState.asStateFlow()

    suspend fun refresh() = requestMutex.withLock {
        readCurrent()
    }

    // Marks the tab as closing, asks the server to close it and then refreshes the list.
    // A NotFound error means the tab was already closed; other errors keep the list and show a message.
    suspend fun requestClose(ref: String) = requestMutex.withLock {
        val current = mutableState.value.contentOrNull()
        // No close is sent for an unknown ref or an unloaded list; the list is just reloaded.
        if (current == null || current.tabs.none { it.ref == ref }) {
            readCurrent()
            return@withLock
        }

        // Clearing message here hides any earlier notice while the close is pending.
        mutableState.value = ScreenState.Loaded(current.copy(closingRef = ref, message = null))
        try {
            api.requestKeptBrowserTabClose(ref)
        } catch (cancellation: CancellationException) {
            // Restores the pre-request snapshot, then rethrows so the coroutine's cancellation
            // still propagates.
            mutableState.value = ScreenState.Loaded(current.copy(closingRef = null, message = null))
            throw cancellation
        } catch (failure: Exception) {
            when (val apiError = errorMapper.map(failure)) {
                is ApiError.NotFound -> read(
                    successMessage = "That tab was already closed.",
                    refreshFailedMessage = "This list couldn't refresh, so what you see may be out of date.",
                )
                else -> {
                    // Uses the snapshot taken before the request, so the tabs stay as they were
                    // and only the marker and message change.
                    mutableState.value = ScreenState.Loaded(
                        current.copy(
                            closingRef = null,
                            messageIsError = true,
                            message = apiError.toCloseFailureMessage(),
                        ),
                    )
                }
            }
            return@withLock
        } catch (failure: Throwable) {
            // Covers throwables that are not Exceptions: it clears the closing marker before
            // rethrowing.
            mutableState.value = ScreenState.Loaded(current.copy(closingRef = null, message = null))
            throw failure
        }

        // The request was delivered; refresh so the list shows where the tab stands.
        read(
            successMessage = null,
            refreshFailedMessage = "That tab was asked to close, but the list couldn't refresh. Refresh to see where it stands.",
        )
    }

    /**
     * Writes Idle without taking the mutex, so a locked call still running will later set its own
     * result.
     */
    fun clear() {
        mutableState.value = ScreenState.Idle
    }

    private suspend fun readCurrent() {
        read(
            successMessage = null,
            refreshFailedMessage = "This list couldn't refresh, so what you see may be out of date.",
        )
    }

    private suspend fun read(
        successMessage: String?,
        refreshFailedMessage: String,
    ) {
        // Example: on first load previous is null, so Loading shows and a failure becomes an error
        // state; later failures keep the old tabs with an error message.
        val previous = mutableState.value.contentOrNull()
        if (previous == null) {
            mutableState.value = ScreenState.Loading
        }
        mutableState.value = try {
            api.listKeptBrowserTabs().let { response ->
                ScreenState.Loaded(
                    KeptBrowserTabsContent(
                        tabs = response.tabs,
                        shelf = response.shelf,
                        message = successMessage,
                        messageIsError = false,
                    ),
                )
            }
        } catch (cancellation: CancellationException) {
            // CancellationException is itself an Exception, so it is caught first to keep it from
            // becoming an error state.
            throw cancellation
        } catch (failure: Exception) {
            if (previous == null) {
                failure.toScreenState(errorMapper)
            } else {
                // Clears closingRef because a failed refresh after a close would otherwise leave
                // the tab marked as closing.
                ScreenState.Loaded(
                    previous.copy(
                        closingRef = null,
                        messageIsError = true,
                        message = refreshFailedMessage,
                    ),
                )
            }
        }
    }
}
