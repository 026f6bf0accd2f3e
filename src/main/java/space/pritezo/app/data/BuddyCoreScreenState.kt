/*
 * Models the buddy core screen as one of five states: idle, loading, needing sign-in, a loaded
 * buddy, or an error with a message.
 */
package space.pritezo.app.data

import space.pritezo.app.api.HumanCoreDocumentDto

sealed interface BuddyCoreScreenState {
    data object Idle : BuddyCoreScreenState
    data object Loading : BuddyCoreScreenState
    data object NeedsSignIn : BuddyCoreScreenState
    /**
     * Loaded holds two revision strings beside the name, humanCore may be null, and email starts
     * Hidden.
     */
    data class Loaded(
        val buddyName: String,
        val buddyNameRevision: String,
        val humanCoreRevision: String,
        val humanCore: HumanCoreDocumentDto? = null,
        val saving: Boolean = false,
        val renaming: Boolean = false,
        val message: String? = null,
        val emailAddress: BuddyEmailAddressState = BuddyEmailAddressState.Hidden,
    ) : BuddyCoreScreenState

    data class Error(val message: String) : BuddyCoreScreenState
}
