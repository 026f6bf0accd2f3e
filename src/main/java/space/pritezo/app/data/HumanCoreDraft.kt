/*
 * Holds the editable text fields of a human-core profile draft, each defaulting to an empty
 * string.
 */
package space.pritezo.app.data

data class HumanCoreDraft(
    val preferredName: String = "",
    val language: String = "",
    val timezone: String = "",
    val accessibilityNeeds: String = "",
    val communicationPreferences: String = "",
    val aboutYou: String = "",
    val buddyInstructions: String = "",
    val explicitGlobalFactsText: String = "",
)
