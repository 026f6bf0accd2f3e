/*
 * Serializable status summary where providers default to an empty list and checkedAt to null when
 * missing from input.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class SkillImportAuditSummaryDto(
    val status: String,
    val providers: List<String> = emptyList(),
    val checkedAt: String? = null,
)
