/*
 * On-disk form of the skill catalog cache: a schema version plus the cached skill list.
 */
package space.pritezo.desktop

import kotlinx.serialization.Serializable
import space.pritezo.app.api.SkillCatalogCandidateDto

@Serializable
internal data class DesktopSkillCatalogCachePayload(
    val schemaVersion: Int,
    val skills: List<SkillCatalogCandidateDto>,
)
