package space.pritezo.app.ui.state

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Coalesces refreshes that overlap in time: a caller arriving while the same refresh is in flight
 * awaits that request instead of starting another. Completed requests are forgotten, so a later
 * call always performs a new request.
 */
internal class StrictlyOverlappingRefreshes {
    private val mutex = Mutex()
    private val activeRequests = mutableMapOf<StartupSettingsRefresh, CompletableDeferred<Unit>>()

    suspend fun run(refresh: StartupSettingsRefresh, request: suspend () -> Unit) {
        // Lookup and insert share one lock, so exactly one concurrent caller owns each request.
        val (activeRequest, ownsRequest) = mutex.withLock {
            activeRequests[refresh]
                ?.let { it to false }
                ?: CompletableDeferred<Unit>().also {
                    activeRequests[refresh] = it
                } to true
        }

        if (!ownsRequest) {
            activeRequest.await()
            return
        }

        // Stays null when the request is cancelled or fails with a non-Exception throwable,
        // in which case waiters see a cancelled request.
        var outcome: Result<Unit>? = null
        try {
            request()
            outcome = Result.success(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            outcome = Result.failure(error)
            throw error
        } finally {
            // NonCancellable lets a cancelled owner still clear its entry and complete the
            // deferred; otherwise waiters would hang and later calls would join a dead request.
            withContext(NonCancellable) {
                // Clearing before completing means a caller arriving after the waiters resume
                // starts a fresh request instead of joining the finished one.
                clear(refresh, activeRequest)
                outcome?.fold(
                    onSuccess = { activeRequest.complete(it) },
                    onFailure = activeRequest::completeExceptionally,
                ) ?: activeRequest.cancel()
            }
        }
    }

    private suspend fun clear(
        refresh: StartupSettingsRefresh,
        request: CompletableDeferred<Unit>,
    ) {
        mutex.withLock {
            if (activeRequests[refresh] === request) {
                activeRequests.remove(refresh)
            }
        }
    }
}
