/*
 * Names the capability being saved, if any, and an optional message; both default to null.
 */
package space.pritezo.app.ui.model

data class CapabilityPreferencesStatus(
    val savingCapability: String? = null,
    val message: String? = null,
)
