/*
 * Loads the entitlement summary into an observable screen state and serializes refreshes with a
 * mutex.
 */
package space.pritezo.app.data

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import space.pritezo.app.api.ApiErrorMapper
import space.pritezo.app.api.CommonApiErrorMapper
import space.pritezo.app.api.EntitlementApi

class BuddyAccessRepository(
    private val api: EntitlementApi,
    private val errorMapper: ApiErrorMapper = CommonApiErrorMapper,
) {
    /**
     * Held for the whole refresh, so concurrent calls run one after another instead of
     * interleaving state writes.
     */
    private val refreshMutex = Mutex()
    private val mutableState = MutableStateFlow<ScreenState<BuddyAccessContent>>(ScreenState.Idle)

    val state: StateFlow<ScreenState<BuddyAccessContent>> = mutableState.asStateFlow()

    /**
     * Keeps content that is already loaded visible during a refresh and after a failed one; only a
     * first load shows Loading or an error.
     */
    suspend fun refresh() = refreshMutex.withLock {
        val current = mutableState.value.contentOrNull()
        mutableState.value = if (current != null) {
            ScreenState.Loaded(current.copy(refreshing = true))
        } else {
            ScreenState.Loading
        }

        try {
            val response = api.getEntitlement()
            mutableState.value = ScreenState.Loaded(
                BuddyAccessContent(entitlement = response.entitlement),
            )
        } catch (cancellation: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed by the general Exception
            // handler below.
            throw cancellation
        } catch (exception: Exception) {
            // A failed refresh clears the refreshing flag but keeps the old entitlement.
            mutableState.value = if (current != null) {
                ScreenState.Loaded(current.copy(refreshing = false))
            } else {
                exception.toScreenState(errorMapper)
            }
        }
    }
}
