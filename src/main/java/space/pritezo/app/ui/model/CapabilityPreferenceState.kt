/*
 * Two capability states, each carrying its display label, "On" or "Off".
 */
package space.pritezo.app.ui.model

enum class CapabilityPreferenceState(val label: String) {
    Enabled("On"),
    Disabled("Off"),
}
