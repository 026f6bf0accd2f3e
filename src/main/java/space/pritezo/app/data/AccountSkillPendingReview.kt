package space.pritezo.app.data

import space.pritezo.app.api.SkillImportReviewDto

/**
 * A staged install or update held for the owner's review, together with the
 * source it was imported from and the result summary.
 */
data class AccountSkillPendingReview(
    val source: String,
    val summary: String,
    val review: SkillImportReviewDto,
)
