/*
 * Serializable review result pairing a content hash with its list of findings.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class SkillImportReviewDto(
    val contentHash: String,
    val findings: List<SkillImportFindingDto>,
)
