/*
 * Defines a kotlinx.serialization request body for updating a person's core profile settings, such
 * as name, language, timezone and free-text preferences.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that leaves out any key still decodes, with
 * explicitGlobalFacts becoming an empty list.
 */
@Serializable
data class UpdateHumanCoreRequestDto(
    val preferredName: String? = null,
    val language: String? = null,
    val timezone: String? = null,
    val temporaryTimezone: String? = null,
    val temporaryTimezoneExpiresAt: String? = null,
    val accessibilityNeeds: String? = null,
    val communicationPreferences: String? = null,
    val aboutYou: String? = null,
    val buddyInstructions: String? = null,
    val explicitGlobalFacts: List<String> = emptyList()
)
