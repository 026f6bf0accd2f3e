/*
 * Runs one account-deletion request at a time and publishes its progress as a StateFlow of
 * AccountDeletionState. delete trims the confirmation and rejects blank input with a prompt.
 * Otherwise it marks the state as deleting and calls the API. Only the status "deletion_started"
 * counts as completed, and every other outcome becomes a user-facing message. The mutex is taken
 * with the non-suspending tryLock, so overlapping calls return at once instead of waiting in a
 * queue.
 */
package space.pritezo.app.data

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

import space.pritezo.app.api.AccountDeletionApi
import space.pritezo.app.api.ApiError
import space.pritezo.app.api.CommonApiErrorMapper

internal class AccountDeletionRepository(private val api: AccountDeletionApi) {
    private val deletionMutex = Mutex()
    private val mutableState = MutableStateFlow(AccountDeletionState())
    val state: StateFlow<AccountDeletionState> = mutableState.asStateFlow()

    suspend fun delete(confirmation: String) {
        // A request made while another deletion is running is ignored.
        if (!deletionMutex.tryLock()) return
        try {
            val normalized = confirmation.trim()
            if (normalized.isEmpty()) {
                mutableState.value = AccountDeletionState(
                    message = "Type your account email to continue.",
                )
                return
            }
            mutableState.value = AccountDeletionState(deleting = true)
            val response = api.deleteAccount(normalized)
            if (response.status != "deletion_started") {
                // This throws an IllegalStateException, which the generic catch below maps to the
                // "couldn't start" retry message.
                error("account_deletion_unexpected_status")
            }
            mutableState.value = AccountDeletionState(completed = true)
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine is not reported to the user
            // as a failed deletion.
            throw cause
        } catch (cause: Exception) {
            val mapped = CommonApiErrorMapper.map(cause)
            mutableState.value = AccountDeletionState(
                message = when (mapped) {
                    is ApiError.ValidationRejected -> "That email didn't match your account. Try again."
                    else -> "Deletion couldn't start right now. Your account is still here. Try again."
                },
            )
        } finally {
            // This runs on every path, including the blank-input early return, so the next delete
            // call can acquire the lock.
            deletionMutex.unlock()
        }
    }
}
