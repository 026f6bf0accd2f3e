/*
 * Runs one account data export at a time and publishes its progress as a StateFlow. The API's
 * streaming call is wrapped as an archive source and handed to the destination, which pulls the
 * bytes while saving. State moves from saving to either a saved-file message or an error message,
 * or back to the default state if the export is cancelled.
 */
package space.pritezo.app.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import space.pritezo.app.api.AccountDataExportApi
import space.pritezo.app.ui.settings.AccountDataExportCopy

class AccountDataExportRepository(
    private val api: AccountDataExportApi,
) {
    private val exportMutex = Mutex()
    private val mutableState = MutableStateFlow(AccountDataExportState())
    val state: StateFlow<AccountDataExportState> = mutableState.asStateFlow()

    suspend fun export(destination: AccountDataExportDestination) {
        // tryLock does not wait, so a call made while an export is running returns at once and
        // leaves state unchanged.
        if (!exportMutex.tryLock()) return
        mutableState.value = AccountDataExportState(saving = true)
        try {
            destination.save(AccountDataExportArchiveSource(api::streamAccountDataExport))
            mutableState.value = AccountDataExportState(
                savedFileName = destination.displayName,
                message = AccountDataExportCopy.saved(destination.displayName),
            )
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the coroutine still ends; the finally block then clears
            // the saving flag.
            throw exception
        } catch (_: Exception) {
            mutableState.value = AccountDataExportState(
                message = "Your data couldn't be saved. Try again.",
            )
        } finally {
            // Saving is still true only when the try block exited without setting a result, as
            // happens on cancellation. In that case the state is reset to idle.
            if (mutableState.value.saving) {
                mutableState.value = AccountDataExportState()
            }
            exportMutex.unlock()
        }
    }
}
