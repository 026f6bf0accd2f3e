/*
 * Holds one observable screen state for the buddy's identity, its email address and the human core
 * record, loads it from two APIs and writes edits back. refresh replaces the state with Loading
 * and then with Loaded or an error state. The three write methods act only on a Loaded state: each
 * publishes an in-progress flag, then publishes a result copied from the state it read at the
 * start. They share saveMutex through tryLock, so a write that arrives while another is running is
 * dropped, not queued. Cancellation is always rethrown, and other exceptions become messages
 * through errorMapper.
 */
package space.pritezo.app.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import space.pritezo.app.api.ApiError
import space.pritezo.app.api.ApiErrorMapper
import space.pritezo.app.api.BuddyIdentityApi
import space.pritezo.app.api.ClaimBuddyEmailAddressRequestDto
import space.pritezo.app.api.HumanCoreApi
import space.pritezo.app.api.UpdateBuddyIdentityRequestDto
import space.pritezo.app.api.UpdateHumanCoreRequestDto
import space.pritezo.app.api.VersionedWriteResult

class BuddyCoreRepository(
    private val buddyIdentityApi: BuddyIdentityApi,
    private val humanCoreApi: HumanCoreApi,
    private val errorMapper: ApiErrorMapper,
) {
    /**
     * Starts as Idle. Only this class writes to it; callers see it through state.
     */
    private val mutableState =
        MutableStateFlow<BuddyCoreScreenState>(BuddyCoreScreenState.Idle)
    /**
     * Guards renameBuddy, claimBuddyEmailAddress and saveHumanCore. refresh does not take it.
     */
    private val saveMutex = Mutex()

    val state: StateFlow<BuddyCoreScreenState> = mutableState.asStateFlow()

    suspend fun refresh() {
        // While Loading is published, every write method returns at once, because each needs a
        // Loaded state.
        mutableState.value = BuddyCoreScreenState.Loading
        mutableState.value = try {
            // The two requests run one after another. A failure in either one ends in an error
            // state. readEmailAddress throws only on cancellation.
            val buddy = buddyIdentityApi.getBuddyIdentity().buddy
            val humanCore = humanCoreApi.getHumanCore()
            // The email read is a separate request. It degrades only itself
            // and never fails the screen.
            val emailState = readEmailAddress()
            BuddyCoreScreenState.Loaded(
                buddyName = buddy.displayName,
                buddyNameRevision = buddy.revision,
                humanCoreRevision = humanCore.revisionForWrite,
                humanCore = humanCore.humanCore,
                emailAddress = emailState,
            )
        } catch (failure: CancellationException) {
            // This must come before the Exception catch, or coroutine cancellation would be turned
            // into an Error state instead of propagating.
            throw failure
        } catch (failure: Exception) {
            val apiError = failure.toApiError(errorMapper)
            // AuthRequired leads to NeedsSignIn. Every other error leads to Error, which carries
            // the text from errorMessage.
            errorState(apiError)
        }
    }

    suspend fun renameBuddy(name: String) {
        // tryLock returns false while another save holds the lock, so this call returns silently,
        // with no message and no state change.
        if (!saveMutex.tryLock()) return
        try {
            renameBuddyWhileLocked(name)
        } finally {
            saveMutex.unlock()
        }
    }

    // The blank and too-long checks run before the network. A bad name never
    // costs a round-trip and never reaches the server.
    private suspend fun renameBuddyWhileLocked(name: String) {
        // Without a Loaded state there is no revision to send, so the call does nothing.
        val current = mutableState.value as? BuddyCoreScreenState.Loaded ?: return
        // The trimmed value is used for both checks and for the request, so "  Kit  " is sent as
        // "Kit" and counts as 3 characters.
        val proposed = name.trim()
        val validationMessage = when {
            proposed.isEmpty() -> "I need a name to go by. Type one and save it again."
            proposed.length > BUDDY_DISPLAY_NAME_MAX_LENGTH -> "That name is longer than I can save. Keep it to 60 characters or fewer."
            else -> null
        }
        if (validationMessage != null) {
            // A rejected name leaves buddyName and its revision unchanged and shows only the
            // message.
            mutableState.value = current.copy(renaming = false, message = validationMessage)
            return
        }

        mutableState.value = current.copy(renaming = true, message = null)
        // The state published after the call is built from current, captured before the request.
        // Anything published in between, such as by refresh, is replaced.
        mutableState.value = try {
            val result = buddyIdentityApi.renameBuddy(
                request = UpdateBuddyIdentityRequestDto(displayName = proposed),
                expectedRevision = current.buddyNameRevision,
            )
            when (result) {
                is VersionedWriteResult.Saved -> current.copy(
                    buddyName = result.value.buddy.displayName,
                    buddyNameRevision = result.value.buddy.revision,
                    renaming = false,
                    message = "Saved. I'll go by that from now on.",
                )
                is VersionedWriteResult.ChangedElsewhere -> current.copy(
                    buddyName = result.current.buddy.displayName,
                    buddyNameRevision = result.current.buddy.revision,
                    renaming = false,
                    message = "This was changed somewhere else, so here is what's saved now. Make your change again if you still want it.",
                )
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // On failure the name and revision stay as they were, and only the flag and message
            // change.
            current.copy(
                renaming = false,
                message = errorMessage(failure.toApiError(errorMapper)),
            )
        }
    }

    // A failed read becomes an unreadable state instead of failing the caller.
    private suspend fun readEmailAddress(): BuddyEmailAddressState =
        try {
            buddyIdentityApi.getBuddyEmailAddress().toAvailableState()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // The error becomes a state for the email section alone, which lets refresh still
            // produce Loaded.
            failure.toApiError(errorMapper).toUnreadableEmailState()
        }

    suspend fun claimBuddyEmailAddress(name: String) {
        if (!saveMutex.tryLock()) return
        try {
            claimBuddyEmailAddressWhileLocked(name)
        } finally {
            saveMutex.unlock()
        }
    }

    private suspend fun claimBuddyEmailAddressWhileLocked(name: String) {
        val current = mutableState.value as? BuddyCoreScreenState.Loaded ?: return
        // Claims run only while the email section is Available. Other email states make the call
        // return silently.
        val standing = current.emailAddress as? BuddyEmailAddressState.Available ?: return
        // The previous outcome is cleared so that a stale result is not shown while the request
        // runs.
        mutableState.value = current.copy(
            emailAddress = standing.copy(claiming = true, outcome = null),
        )
        mutableState.value = try {
            val response = buddyIdentityApi.claimBuddyEmailAddress(
                request = ClaimBuddyEmailAddressRequestDto(handle = name),
            )
            // The second argument tells claimOutcome whether an address existed before this claim.
            val outcome = claimOutcome(response.outcome, standing.address != null)
            // Refresh from the response on every outcome, so the screen shows
            // what the server says is true rather than what the input box says.
            current.copy(
                emailAddress = BuddyEmailAddressState.Available(
                    handle = response.handle,
                    address = response.address,
                    addressDomain = response.addressDomain,
                    previousAddresses = response.previousAddresses.map { it.toDomain() },
                    outcome = outcome,
                ),
            )
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // An upgrade-required failure hides the address instead of showing an error.
            val error = failure.toApiError(errorMapper)
            current.copy(
                emailAddress = if (error is ApiError.UpgradeRequired) {
                    // The email section is replaced by Hidden instead of an error outcome.
                    BuddyEmailAddressState.Hidden
                } else {
                    // The previous handle and address stay visible, marked with SaveFailed.
                    standing.copy(
                        claiming = false,
                        outcome = BuddyEmailClaimOutcome.SaveFailed,
                    )
                },
            )
        }
    }

    suspend fun saveHumanCore(draft: HumanCoreDraft) {
        if (!saveMutex.tryLock()) return
        try {
            saveHumanCoreWhileLocked(draft)
        } finally {
            saveMutex.unlock()
        }
    }

    // Runs with saveMutex held, so only one save is in flight at a time.
    private suspend fun saveHumanCoreWhileLocked(draft: HumanCoreDraft) {
        // Without a Loaded state there is no revision to send, so the call does nothing.
        val current = mutableState.value as? BuddyCoreScreenState.Loaded ?: return
        mutableState.value = current.copy(saving = true, message = null)
        mutableState.value = try {
            // One fact per line: trimmed, non-empty and without duplicates.
            val explicitGlobalFacts = draft.explicitGlobalFactsText
                .lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .toList()
            val result = humanCoreApi.updateHumanCore(
                request = UpdateHumanCoreRequestDto(
                    preferredName = draft.preferredName.trim().ifBlank { null },
                    language = draft.language.trim().ifBlank { null },
                    timezone = draft.timezone.trim().ifBlank { null },
                    temporaryTimezone = current.humanCore?.temporaryTimezone,
                    temporaryTimezoneExpiresAt = current.humanCore?.temporaryTimezoneExpiresAt,
                    accessibilityNeeds = draft.accessibilityNeeds.trim().ifBlank { null },
                    communicationPreferences = draft.communicationPreferences.trim().ifBlank { null },
                    aboutYou = draft.aboutYou.trim().ifBlank { null },
                    buddyInstructions = draft.buddyInstructions.trim().ifBlank { null },
                    explicitGlobalFacts = explicitGlobalFacts,
                ),
                expectedRevision = current.humanCoreRevision,
            )
            when (result) {
                is VersionedWriteResult.Saved -> current.copy(
                    humanCoreRevision = result.value.revisionForWrite,
                    humanCore = result.value.humanCore,
                    saving = false,
                    message = if (result.value.humanCore == null) {
                        "Cleared what Buddy keeps about you."
                    } else {
                        "Saved."
                    },
                )
                is VersionedWriteResult.ChangedElsewhere -> current.copy(
                    humanCoreRevision = result.current.revisionForWrite,
                    humanCore = result.current.humanCore,
                    saving = false,
                    message = "This was changed somewhere else, so here is what's saved now. Make your change again if you still want it.",
                )
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            current.copy(
                saving = false,
                message = errorMessage(failure.toApiError(errorMapper)),
            )
        }
    }

    /**
     * Only refresh uses this. Write failures keep the Loaded state and show errorMessage instead.
     */
    private fun errorState(error: ApiError): BuddyCoreScreenState =
        if (error is ApiError.AuthRequired) {
            BuddyCoreScreenState.NeedsSignIn
        } else {
            BuddyCoreScreenState.Error(errorMessage(error))
        }

    /**
     * The when has no else branch, so any new ApiError subtype must get a case here before the
     * code compiles.
     */
    private fun errorMessage(error: ApiError): String = when (error) {
        is ApiError.AuthRequired -> "Sign in again to update this."
        is ApiError.LimitReached, is ApiError.UpgradeRequired -> "Something went wrong while saving this."
        is ApiError.ServerRejected,
        is ApiError.ValidationRejected,
        is ApiError.NotFound,
        -> error.message?.takeIf { it.isNotBlank() } ?: "That change couldn't be saved."
        is ApiError.StaleOrConflict -> "These details changed somewhere else. Refresh and try again."
        is ApiError.NetworkFailure, is ApiError.TemporaryFailure -> {
            "This will work again when you're back online."
        }
        is ApiError.MalformedResponse, is ApiError.Unexpected -> {
            "Something went wrong while saving this."
        }
    }
}
