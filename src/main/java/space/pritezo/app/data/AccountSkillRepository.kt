/*
 * Manages an account's installed skills through three StateFlows: the screen state for the skill
 * list and the selected skill, the catalog search state, and an optional staged review. Searches
 * with a blank query show cached recommendations first and then revalidate them over the network.
 * An import updates all three flows, and it touches the catalog only when the catalog was Loaded
 * when the import began. Each per-skill command runs through sendAccountSkillCommand, which marks
 * the mutation, makes the API call and then rebuilds the listing. In every path cancellation is
 * rethrown, and other exceptions are mapped through errorMapper into states.
 */
package space.pritezo.app.data

import space.pritezo.app.api.SkillImportOutputDto
import space.pritezo.app.api.SkillImportReviewDto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import space.pritezo.app.api.AccountSkillApi
import space.pritezo.app.api.ApiErrorMapper
import space.pritezo.app.api.SkillCatalogCandidateDto
import space.pritezo.app.api.SkillEditRequestDto
import space.pritezo.app.api.SkillForgetRequestDto
import space.pritezo.app.api.SkillImportRequestDto
import space.pritezo.app.api.SkillManageOutputDto
import space.pritezo.app.api.SkillUndoRequestDto
import space.pritezo.app.api.SkillVersionCommandRequestDto

/** The catalog with no add in progress, the source marked added on success and the result line posted. */
private fun AccountSkillCatalogState.Loaded.settledAdd(
    source: String,
    result: SkillImportOutputDto,
    flagged: Boolean,
): AccountSkillCatalogState.Loaded {
    // Only "created" and "noop" count as added. Any other status, such as "needs_your_ok", leaves
    // the source out of addedReferences, so the candidate can be added again.
    val added = result.status == "created" || result.status == "noop"
    return copy(
        addingReference = null,
        addedReferences = if (added) addedReferences + source else addedReferences,
        // A flagged result shows no result line.
        message = if (flagged) null else result.userVisibleSummary,
    )
}

/**
 * The staged review a held install or update waits on. Only a `needs_your_ok`
 * result with findings stages one; any other result returns null.
 */
private fun SkillImportOutputDto.pendingReview(source: String): AccountSkillPendingReview? {
    // A result without a review never stages one.
    val review = review ?: return null
    // Both conditions must hold. A "needs_your_ok" result with an empty findings list returns
    // null, so its summary is shown as an ordinary result line instead.
    val flagged = review.takeIf { status == "needs_your_ok" && it.findings.isNotEmpty() }
        ?: return null
    return AccountSkillPendingReview(source, userVisibleSummary, flagged)
}

class AccountSkillRepository(
    private val api: AccountSkillApi,
    private val errorMapper: ApiErrorMapper,
    private val catalogCache: AccountSkillCatalogCache = NoopAccountSkillCatalogCache,
) {
    /**
     * Shared by refresh, load, import and every command. Most of them read the current content
     * before writing a new value so they can carry the list and selection forward.
     */
    private val mutableState = MutableStateFlow<ScreenState<AccountSkillsContent>>(ScreenState.Idle)
    val state: StateFlow<ScreenState<AccountSkillsContent>> = mutableState.asStateFlow()
    /**
     * Written only by searchCatalog and importAccountSkill.
     */
    private val mutableCatalogState = MutableStateFlow<AccountSkillCatalogState>(AccountSkillCatalogState.Idle)
    val catalogState: StateFlow<AccountSkillCatalogState> = mutableCatalogState.asStateFlow()
    /**
     * Cleared at the start of each import, set from that import's result, and cleared again by
     * dismissPendingReview.
     */
    private val mutablePendingReview = MutableStateFlow<AccountSkillPendingReview?>(null)
    val pendingReview: StateFlow<AccountSkillPendingReview?> = mutablePendingReview.asStateFlow()

    suspend fun searchCatalog(query: String? = null) {
        // A null query and a whitespace-only query both become "". That empty value takes the
        // cached-recommendations path and is sent to the API as null.
        val normalizedQuery = query.orEmpty().trim()
        val cachedRecommendations = if (normalizedQuery.isBlank()) {
            catalogCache.readRecommended()
        } else {
            null
        }
        if (cachedRecommendations != null) {
            // Show cached recommendations immediately and revalidate them
            // against the network below.
            mutableCatalogState.value = cachedRecommendations.toCatalogState(normalizedQuery)
        } else {
            mutableCatalogState.value = AccountSkillCatalogState.Loading(normalizedQuery)
        }
        try {
            val output = api.searchAccountSkillCatalog(query = normalizedQuery.ifEmpty { null })
            if (normalizedQuery.isBlank()) {
                try {
                    catalogCache.writeRecommended(output.skills)
                } catch (error: Throwable) {
                    // A failed cache write doesn't fail the search.
                }
            }
            mutableCatalogState.value = if (output.skills.isEmpty()) {
                AccountSkillCatalogState.Empty(normalizedQuery)
            } else {
                AccountSkillCatalogState.Loaded(normalizedQuery, output.skills)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Keep the cached recommendations when the refresh fails.
            mutableCatalogState.value = if (cachedRecommendations != null) {
                cachedRecommendations.toCatalogState(normalizedQuery)
                    .withRefreshError(error, errorMapper)
            } else {
                error.toAccountSkillCatalogState(errorMapper)
            }
        }
    }

    private fun List<SkillCatalogCandidateDto>.toCatalogState(
        query: String,
    ): AccountSkillCatalogState = if (isEmpty()) {
        AccountSkillCatalogState.Empty(query)
    } else {
        AccountSkillCatalogState.Loaded(query, this)
    }

    /**
     * Only Loaded has a message field to carry the error. Every other state is swapped for the
     * mapped failure state.
     */
    private fun AccountSkillCatalogState.withRefreshError(
        error: Throwable,
        errorMapper: ApiErrorMapper,
    ): AccountSkillCatalogState {
        return when (this) {
            is AccountSkillCatalogState.Loaded -> copy(
                message = error.toCatalogRefreshMessage(errorMapper),
            )
            else -> error.toAccountSkillCatalogState(errorMapper)
        }
    }

    /**
     * Reuses the catalog error mapping and then chooses the text. An Error keeps the mapper's own
     * message, while Offline and any unmatched state share the same generic retry line.
     */
    private fun Throwable.toCatalogRefreshMessage(errorMapper: ApiErrorMapper): String {
        return when (val failure = toAccountSkillCatalogState(errorMapper)) {
            AccountSkillCatalogState.Offline ->
                "The skill library couldn't be refreshed. Try again in a moment."
            AccountSkillCatalogState.NeedsSignIn ->
                "Sign in again to refresh the skill library."
            is AccountSkillCatalogState.Error -> failure.message
            else -> "The skill library couldn't be refreshed. Try again in a moment."
        }
    }

    /**
     * Replaces the whole screen state with Loading first, so the current list and any selected
     * skill are dropped until the new listing arrives.
     */
    suspend fun refreshAccountSkills(
        query: String? = null,
        category: String? = null,
        limit: Int? = null,
    ) {
        mutableState.value = ScreenState.Loading
        try {
            val output = api.listAccountSkills(query = query, category = category, limit = limit)
            mutableState.value = output.toAccountSkillsScreenState()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutableState.value = error.toScreenState(errorMapper)
        }
    }

    suspend fun loadAccountSkill(skillSlug: String) {
        // Captured before Loading is written, so the loaded skill can be merged into the existing
        // list. Any stale command summary is cleared at the same time.
        val currentContent = state.value.contentOrNull()
        mutableState.value = ScreenState.Loading
        try {
            val output = api.getAccountSkill(skillSlug = skillSlug)
            mutableState.value = if (currentContent != null) {
                ScreenState.Loaded(
                    currentContent.copy(
                        selectedSkill = output.skill,
                        lastCommandSummary = null,
                    ),
                )
            } else {
                ScreenState.Loaded(AccountSkillsContent(selectedSkill = output.skill))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutableState.value = error.toScreenState(errorMapper)
        }
    }

    /**
     * The catalog snapshot is taken only when the catalog is Loaded, and every later catalog write
     * starts from that snapshot. The request sends the trimmed source, while addingReference,
     * addedReferences and the staged review keep the source exactly as given.
     */
    suspend fun importAccountSkill(
        source: String,
        approvedContentHash: String? = null,
    ) {
        val currentContent = state.value.contentOrNull()
        val currentCatalog = catalogState.value as? AccountSkillCatalogState.Loaded
        mutablePendingReview.value = null
        currentCatalog?.let {
            mutableCatalogState.value = it.copy(addingReference = source, message = null)
        }
        try {
            val output = api.importAccountSkill(
                SkillImportRequestDto(
                    source = source.trim(),
                    approvedContentHash = approvedContentHash,
                ),
            )
            val pendingReview = output.pendingReview(source)
            mutablePendingReview.value = pendingReview
            // The listing is fetched with no query, category or limit, and the previously selected
            // skill is carried over unchanged.
            val listing = api.listAccountSkills()
            mutableState.value = listing.toAccountSkillsScreenState(
                selectedSkill = currentContent?.selectedSkill,
                lastCommandSummary = if (pendingReview == null) output.userVisibleSummary else null,
            )
            // This rebuilds from the snapshot taken before the call, so any catalog change made in
            // the meantime is overwritten.
            currentCatalog?.let {
                mutableCatalogState.value = it.settledAdd(
                    source = source,
                    result = output,
                    flagged = pendingReview != null,
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Failures from the import call or from the follow-up listing both land here. If the
            // listing fails after a review was staged, that review stays set. With a Loaded
            // catalog, only the catalog shows the error, and the screen state is left as it was.
            val fallbackState = error.toAccountSkillCatalogState(errorMapper)
            if (currentCatalog != null) {
                val message = (fallbackState as? AccountSkillCatalogState.Error)?.message
                    ?: "That skill couldn't be added right now."
                mutableCatalogState.value = currentCatalog.copy(addingReference = null, message = message)
            } else {
                mutableState.value = error.toScreenState(errorMapper)
            }
        }
    }

    /**
     * Clears only the staged review; the catalog and screen state stay as they are.
     */
    fun dismissPendingReview() {
        mutablePendingReview.value = null
    }

    /**
     * Each public command wraps one API call in sendAccountSkillCommand with its command tag. The
     * expected version is passed to the request as given.
     */
    suspend fun updateAccountSkill(skillSlug: String, expectedVersion: Int) {
        sendAccountSkillCommand(skillSlug, AccountSkillCommand.Update) {
            api.updateAccountSkill(
                skillSlug = skillSlug,
                request = SkillVersionCommandRequestDto(expectedVersion = expectedVersion),
            )
        }
    }

    suspend fun disableAccountSkill(skillSlug: String, expectedVersion: Int) {
        sendAccountSkillCommand(skillSlug, AccountSkillCommand.Disable) {
            api.disableAccountSkill(
                skillSlug = skillSlug,
                request = SkillVersionCommandRequestDto(expectedVersion = expectedVersion),
            )
        }
    }

    suspend fun enableAccountSkill(skillSlug: String, expectedVersion: Int) {
        sendAccountSkillCommand(skillSlug, AccountSkillCommand.Enable) {
            api.enableAccountSkill(
                skillSlug = skillSlug,
                request = SkillVersionCommandRequestDto(expectedVersion = expectedVersion),
            )
        }
    }

    suspend fun removeAccountSkill(skillSlug: String, expectedVersion: Int) {
        sendAccountSkillCommand(skillSlug, AccountSkillCommand.Remove) {
            api.removeAccountSkill(
                skillSlug = skillSlug,
                request = SkillVersionCommandRequestDto(expectedVersion = expectedVersion),
            )
        }
    }

    suspend fun editAccountSkill(
        skillSlug: String,
        expectedVersion: Int,
        content: String,
        rationale: String,
    ) {
        sendAccountSkillCommand(skillSlug, AccountSkillCommand.Edit) {
            api.editAccountSkill(
                skillSlug = skillSlug,
                request = SkillEditRequestDto(
                    expectedVersion = expectedVersion,
                    content = content,
                    rationale = rationale,
                ),
            )
        }
    }

    suspend fun undoAccountSkill(
        skillSlug: String,
        expectedVersion: Int,
        targetVersion: Int,
        rationale: String,
    ) {
        sendAccountSkillCommand(skillSlug, AccountSkillCommand.Undo) {
            api.undoAccountSkill(
                skillSlug = skillSlug,
                request = SkillUndoRequestDto(
                    expectedVersion = expectedVersion,
                    targetVersion = targetVersion,
                    rationale = rationale,
                ),
            )
        }
    }

    suspend fun forgetAccountSkill(skillSlug: String, expectedVersion: Int, rationale: String) {
        sendAccountSkillCommand(skillSlug, AccountSkillCommand.Forget) {
            api.forgetAccountSkill(
                skillSlug = skillSlug,
                request = SkillForgetRequestDto(expectedVersion = expectedVersion, rationale = rationale),
            )
        }
    }

    private suspend fun sendAccountSkillCommand(
        skillSlug: String,
        command: AccountSkillCommand,
        execute: suspend () -> SkillManageOutputDto,
    ) {
        // With content present, the mutation is shown in progress (errorMessage is null) over the
        // existing list and the last summary is cleared. Without content, the screen falls back to
        // Loading.
        val currentContent = state.value.contentOrNull()
        val mutation = AccountSkillMutation(skillSlug, command.toMutationKind())
        if (currentContent != null) {
            mutableState.value = ScreenState.Loaded(
                currentContent.copy(lastCommandSummary = null, mutation = mutation),
            )
        } else {
            mutableState.value = ScreenState.Loading
        }
        try {
            val result = execute()
            // With no selection, nothing is fetched. If a different skill is selected, it is kept
            // as is; for example, an Update on "b" while "a" is selected keeps "a". Remove and
            // Forget on the selected skill clear the selection. Any other command on the selected
            // skill refetches it, so the detail view shows its new state.
            val selectedSkill = when {
                currentContent?.selectedSkill == null -> null
                currentContent.selectedSkill.slug != skillSlug -> currentContent.selectedSkill
                command == AccountSkillCommand.Remove || command == AccountSkillCommand.Forget -> null
                else -> api.getAccountSkill(skillSlug = skillSlug).skill
            }
            val listing = api.listAccountSkills()
            mutableState.value = listing.toAccountSkillsScreenState(
                selectedSkill = selectedSkill,
                lastCommandSummary = result.userVisibleSummary,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failure of execute, of the refetch or of the listing lands here. With prior
            // content, that content is restored and the mutation carries an error message, which
            // makes inProgress false.
            mutableState.value = if (currentContent == null) {
                error.toScreenState(errorMapper)
            } else {
                ScreenState.Loaded(
                    currentContent.copy(
                        lastCommandSummary = null,
                        mutation = mutation.copy(errorMessage = error.commandErrorMessage()),
                    ),
                )
            }
        }
    }

    /**
     * A one-to-one mapping with an exhaustive when, so adding an AccountSkillCommand value
     * requires a matching branch here.
     */
    private fun AccountSkillCommand.toMutationKind(): AccountSkillMutationKind = when (this) {
        AccountSkillCommand.Update -> AccountSkillMutationKind.Updating
        AccountSkillCommand.Disable -> AccountSkillMutationKind.Disabling
        AccountSkillCommand.Enable -> AccountSkillMutationKind.Enabling
        AccountSkillCommand.Remove -> AccountSkillMutationKind.Removing
        AccountSkillCommand.Edit -> AccountSkillMutationKind.Editing
        AccountSkillCommand.Undo -> AccountSkillMutationKind.Undoing
        AccountSkillCommand.Forget -> AccountSkillMutationKind.Forgetting
    }

    /**
     * Reuses the screen-state error mapping. Server-rejected, limited and unexpected failures pass
     * their own message through, and the remaining cases use fixed text.
     */
    private fun Exception.commandErrorMessage(): String = when (val failure = toScreenState(errorMapper)) {
        is ScreenState.ServerRejected -> failure.message
        is ScreenState.Limited -> failure.message
        is ScreenState.UnexpectedFailure -> failure.message
        ScreenState.NeedsSignIn -> "Sign in again, then try that change."
        ScreenState.Offline -> "That change did not reach Buddy. Check your connection and try again."
        else -> "That skill couldn't be changed right now."
    }
}
