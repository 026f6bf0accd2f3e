/*
 * Pairs a capability, with its area and description, with its current on/off state.
 */
package space.pritezo.app.ui.model

data class CapabilityPreference(
    val capability: String,
    val area: String,
    val description: String,
    val state: CapabilityPreferenceState,
)
