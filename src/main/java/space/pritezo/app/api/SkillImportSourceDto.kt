/*
 * Serializable record of an imported skill's catalog origin, source URL and version, manifest hash
 * and audit summary.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class SkillImportSourceDto(
    val catalog: String,
    val catalogSkillId: String,
    val sourceUrl: String,
    val sourceVersion: String,
    val importedManifestHash: String,
    val audit: SkillImportAuditSummaryDto,
)
