/*
 * Serializable record of a summary, file names and line numbers, which default to null when
 * absent.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class SkillImportFindingDto(
    val summary: String,
    val files: List<String>,
    val lines: List<Int>? = null,
)
