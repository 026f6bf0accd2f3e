/*
 * Describes one importable catalog skill, decoded with kotlinx.serialization.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any field without a default is missing; absent optional fields become null.
 */
@Serializable
data class SkillCatalogCandidateDto(
  val catalog: String,
  val catalogSkillId: String,
  val importReference: String,
  val sourceUrl: String,
  val name: String,
  val description: String,
  val publisher: String? = null,
  val category: String? = null,
  val latestVersion: String? = null,
  val downloads: Int? = null,
)
