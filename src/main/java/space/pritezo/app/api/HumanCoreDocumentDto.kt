/*
 * Carries one account's core profile record for kotlinx serialization, with optional preferences
 * and text, a list of global facts, a version number, and timestamps kept as plain strings.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Absent optional fields decode to null or an empty list, but a payload missing humanCoreId,
 * accountId, canonicalVersion, createdAt or updatedAt fails to decode because they have no
 * defaults.
 */
@Serializable
data class HumanCoreDocumentDto(
    val humanCoreId: String,
    val accountId: String,
    val preferredName: String? = null,
    val language: String? = null,
    val timezone: String? = null,
    val temporaryTimezone: String? = null,
    val temporaryTimezoneExpiresAt: String? = null,
    val accessibilityNeeds: String? = null,
    val communicationPreferences: String? = null,
    val aboutYou: String? = null,
    val buddyInstructions: String? = null,
    val explicitGlobalFacts: List<String> = emptyList(),
    val canonicalVersion: Int,
    val createdAt: String,
    val updatedAt: String,
)
