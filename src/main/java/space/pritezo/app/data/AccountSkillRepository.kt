package space.pritezo.app.data

import space.pritezo.app.api.SkillImportOutputDto
import space.pritezo.app.api.SkillImportReviewDto

/** The catalog with no add in progress, the source marked added on success and the result line posted. */
private fun AccountSkillCatalogState.Loaded.settledAdd(
    source: String,
    result: SkillImportOutputDto,
    flagged: Boolean,
): AccountSkillCatalogState.Loaded {
    // A noop result marks the source added just as created does; any other status leaves
    // addedReferences unchanged.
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
    val review = review ?: return null
    // A needs_your_ok status with no findings stages nothing and returns null, like any other
    // status.
    val flagged = review.takeIf { status == "needs_your_ok" && it.findings.isNotEmpty() }
        ?: return null
    return AccountSkillPendingReview(source, userVisibleSummary, flagged)
}
