/*
 * Holds one skill record in serializable form, with its markdown body, origin, version and
 * lifecycle timestamps kept as plain strings, and it does no parsing or validation of them itself.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * When decoding, every property without a default must be present, while the nullable ones
 * defaulting to null may be missing from the input.
 */
@Serializable
data class RuntimeSkillDto(
    val skillId: String,
    val accountId: String,
    val name: String,
    val slug: String,
    val category: String,
    val description: String,
    val bodyMarkdown: String,
    val createdBy: String,
    val createdVia: String,
    val version: Int,
    val sourceTurnId: String? = null,
    val sourceActionId: String? = null,
    val createdAt: String,
    val updatedAt: String,
    val sourceKind: String,
    val enabled: Boolean,
    val sourceRevision: String? = null,
    val sourceHash: String? = null,
    val sourceUrl: String? = null,
    val lastActivatedAt: String? = null,
    val retiredAt: String? = null,
    val lastChangedBy: String? = null,
    val undoTargetVersion: Int? = null
)
