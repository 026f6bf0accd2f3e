/*
 * Holds a skill catalog search result; both fields have defaults, so payloads omitting them still
 * decode.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class SkillCatalogSearchOutputDto(
    val query: String? = null,
    val skills: List<SkillCatalogCandidateDto> = emptyList(),
)
