/*
 * Holds the editable fields of the buddy core editor as Compose state, seeded once from a loaded
 * screen state and turned back into a HumanCoreDraft for saving. Each field is backed by
 * mutableStateOf, so edits recompose whatever reads it, and a missing human core starts every
 * field as an empty string.
 */
package space.pritezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import space.pritezo.app.data.BuddyCoreScreenState
import space.pritezo.app.data.BuddyEmailAddressState
import space.pritezo.app.data.HumanCoreDraft

internal class BuddyCoreEditorDraft(state: BuddyCoreScreenState.Loaded) {
    var buddyName by mutableStateOf(state.buddyName)
    var emailName by mutableStateOf(currentEmailHandle(state))
    var instructions by mutableStateOf(state.humanCore?.buddyInstructions.orEmpty())
    var aboutYou by mutableStateOf(state.humanCore?.aboutYou.orEmpty())
    var preferredName by mutableStateOf(state.humanCore?.preferredName.orEmpty())
    var language by mutableStateOf(state.humanCore?.language.orEmpty())
    var timezone by mutableStateOf(state.humanCore?.timezone.orEmpty())
    var accessibilityNeeds by mutableStateOf(state.humanCore?.accessibilityNeeds.orEmpty())
    var communicationPreferences by mutableStateOf(
        state.humanCore?.communicationPreferences.orEmpty(),
    )
    /**
     * The fact list is edited as one text block, so ["a", "b"] starts as "a\nb".
     */
    var globalFacts by mutableStateOf(
        state.humanCore?.explicitGlobalFacts.orEmpty().joinToString("\n"),
    )

    /**
     * Arguments are positional and follow the HumanCoreDraft parameter order, not the field order
     * here; buddyName and emailName are not included.
     */
    fun toHumanCoreDraft(): HumanCoreDraft =
        HumanCoreDraft(
            preferredName,
            language,
            timezone,
            accessibilityNeeds,
            communicationPreferences,
            aboutYou,
            instructions,
            globalFacts,
        )
}

/** The claimed email handle, or empty while none is claimed or the address is not offered. */
internal fun currentEmailHandle(state: BuddyCoreScreenState.Loaded): String =
    (state.emailAddress as? BuddyEmailAddressState.Available)?.handle.orEmpty()
