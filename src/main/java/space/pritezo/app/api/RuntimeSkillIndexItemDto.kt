/*
 * Defines a kotlinx-serializable record describing one skill entry, with required identity and
 * state fields plus optional source metadata.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * The eight properties without defaults must appear when decoding; the five nullable ones may be
 * omitted and then become null.
 */
@Serializable
data class RuntimeSkillIndexItemDto(
    val skillId: String,
    val name: String,
    val slug: String,
    val category: String,
    val description: String,
    val version: Int,
    val sourceKind: String,
    val enabled: Boolean,
    val sourceRevision: String? = null,
    val sourceHash: String? = null,
    val sourceUrl: String? = null,
    val retiredAt: String? = null,
    val lastChangedBy: String? = null
)
