/*
 * Serializable skill-import request naming a source; approvedContentHash may be omitted from input
 * and then defaults to null.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class SkillImportRequestDto(
    val source: String,
    val approvedContentHash: String? = null,
)
