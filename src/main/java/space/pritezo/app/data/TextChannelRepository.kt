package space.pritezo.app.data

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

import space.pritezo.app.api.IssueTextPairingCodeRequestDto
import space.pritezo.app.api.TextChannelApi
import space.pritezo.app.ui.settings.TextPairingState
import space.pritezo.app.ui.settings.parseTypedInternationalPhone

/// Holds the text-channel pairing state: the buddy SMS line, the one-time
/// reply code currently shown and the progress of requests against the API.
class TextChannelRepository(private val api: TextChannelApi) {
    /**
     * Shared by requestPairingCode() and disconnect(), so the two never run at the same time.
     */
    private val requestMutex = Mutex()
    private val mutableState = MutableStateFlow(TextPairingState())
    val state: StateFlow<TextPairingState> = mutableState.asStateFlow()

    /// A null or blank value is ignored; the line is only reset by
    /// disconnect() or clear().
    fun applyBuddyTextNumber(buddyTextNumber: String?) {
        val number = buddyTextNumber?.trim()?.takeIf { it.isNotEmpty() } ?: return
        mutableState.update { it.copy(buddyTextNumber = number) }
    }

    /// Stores the phone number as the user types it.
    fun setPhoneNumber(phoneNumber: String) {
        mutableState.update { it.copy(phoneNumber = phoneNumber) }
    }

    /// Issues a fresh one-time reply code for the typed number. Does nothing
    /// if the number can't be parsed or another request is already running.
    suspend fun requestPairingCode() {
        if (!state.value.canRequestCode) return
        val phoneNumber = parseTypedInternationalPhone(state.value.phoneNumber) ?: return
        // tryLock drops a call made while a request or disconnect is running instead of queuing
        // it.
        if (!requestMutex.tryLock()) return
        // While requesting is true, errorMessage carries the progress text. The old code is
        // cleared so it isn't shown during the new request.
        mutableState.update {
            it.copy(
                code = null,
                expiresAt = null,
                requesting = true,
                message = "Getting you a code...",
            )
        }
        try {
            val issued = api.issueTextPairingCode(IssueTextPairingCodeRequestDto(phoneNumber))
            // A blank line from the API keeps the line already known.
            val issuedLine = issued.buddyTextNumber.trim().takeIf { it.isNotEmpty() }
            mutableState.update {
                it.copy(
                    buddyTextNumber = issuedLine ?: it.buddyTextNumber,
                    code = issued.code,
                    expiresAt = issued.expiresAt,
                    requesting = false,
                    message = null,
                )
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancellation isn't reported as a failed request.
            throw error
        } catch (_: Exception) {
            mutableState.update {
                it.copy(
                    code = null,
                    expiresAt = null,
                    requesting = false,
                    message = "A code couldn't be created just now. Try that again in a moment.",
                )
            }
        } finally {
            // On cancellation neither branch above updates the state, so this clears the flag and
            // the progress text.
            mutableState.update { if (it.requesting) it.copy(requesting = false, message = null) else it }
            requestMutex.unlock()
        }
    }

    suspend fun disconnect() {
        if (!requestMutex.tryLock()) return
        mutableState.update { it.copy(disconnecting = true, message = null) }
        try {
            api.disconnectTextChannel()
            // Success resets everything, the buddy line included.
            mutableState.update { TextPairingState() }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            mutableState.update { it.copy(disconnecting = false, message = "Couldn't disconnect. Try again.") }
        } finally {
            // The flag is still set here only after cancellation.
            mutableState.update { if (it.disconnecting) it.copy(disconnecting = false) else it }
            requestMutex.unlock()
        }
    }

    /// Resets the pairing state to its defaults.
    fun clear() {
        mutableState.update { TextPairingState() }
    }
}
