/*
 * Serializable result of a skill import; skill, source and review default to null, so kotlinx
 * decoding accepts input that omits them.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class SkillImportOutputDto(
    val status: String,
    val skill: RuntimeSkillIndexItemDto? = null,
    val source: SkillImportSourceDto? = null,
    val review: SkillImportReviewDto? = null,
    val userVisibleSummary: String,
)
