package space.pritezo.app.data

import space.pritezo.app.api.SkillCatalogCandidateDto

/** State of the account skill catalog search and add flow. */
sealed interface AccountSkillCatalogState {
    data object Idle : AccountSkillCatalogState

    data class Loading(val query: String = "") : AccountSkillCatalogState

    /**
     * addingReference is the source whose add is running; settledAdd clears it and records created
     * or noop sources in addedReferences.
     */
    data class Loaded(
        val query: String,
        val skills: List<SkillCatalogCandidateDto>,
        val addingReference: String? = null,
        val addedReferences: Set<String> = emptySet(),
        /** A plain result line for an add; null when the result was flagged for review. */
        val message: String? = null,
    ) : AccountSkillCatalogState

    data class Empty(val query: String) : AccountSkillCatalogState

    data object Offline : AccountSkillCatalogState

    data object NeedsSignIn : AccountSkillCatalogState

    data class Error(val message: String) : AccountSkillCatalogState
}
