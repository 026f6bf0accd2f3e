/*
 * Converts backend capability preferences into ordered display rows, and builds updated preference
 * objects from user changes. Both directions walk capabilityOrder, so rows keep that fixed order
 * and entries the backend sends outside the list are dropped. The email notice level passes
 * through EmailNoticeChoice's wire value in both directions.
 */
package space.pritezo.app.ui.state

import space.pritezo.app.api.CapabilityPreferenceDto
import space.pritezo.app.api.CapabilityPreferencesDto
import space.pritezo.app.ui.model.CapabilityPreference
import space.pritezo.app.ui.model.CapabilityPreferenceState
import space.pritezo.app.ui.settings.EmailNoticeChoice

const val BROWSER_SESSION_CAPABILITY = "browser_session"
private const val BROWSER_QUICK_ACTION_CAPABILITY = "browser_quick_action"
private const val BOUNDED_CODE_CAPABILITY = "bounded_code"
private const val WORKSPACE_CAPABILITY = "workspace"
private const val CONNECTED_APP_ACTION_CAPABILITY = "connected_app_action"
private const val WEATHER_READ_CAPABILITY = "weather_read"
private const val SCHEDULED_WORK_CAPABILITY = "scheduled_work"

/**
 * This list sets both the display order and the set of known capabilities. A name added here
 * without a matching branch in capabilityLabel and capabilityDescription shows its raw name and
 * the generic description.
 */
private val capabilityOrder = listOf(
    BROWSER_QUICK_ACTION_CAPABILITY,
    BROWSER_SESSION_CAPABILITY,
    BOUNDED_CODE_CAPABILITY,
    WORKSPACE_CAPABILITY,
    CONNECTED_APP_ACTION_CAPABILITY,
    WEATHER_READ_CAPABILITY,
    SCHEDULED_WORK_CAPABILITY,
)

internal fun CapabilityPreferencesDto.toCapabilityPreferencesUi(): List<CapabilityPreference> {
    val byCapability = settings.associateBy(CapabilityPreferenceDto::capability)
    return capabilityOrder.map { capability ->
        val enabled = byCapability[capability]?.enabled ?: true
        CapabilityPreference(
            capability = capability,
            area = capabilityLabel(capability),
            description = capabilityDescription(capability),
            state = if (enabled) CapabilityPreferenceState.Enabled else CapabilityPreferenceState.Disabled,
        )
    }
}

internal fun CapabilityPreferencesDto.withCapabilityEnabled(
    capability: String,
    enabled: Boolean,
): CapabilityPreferencesDto {
    // Names outside capabilityOrder throw IllegalArgumentException, since the rebuilt list below
    // could not hold them.
    require(capability in capabilityOrder) { "Unknown capability" }
    val settingsByCapability = settings.associateBy(CapabilityPreferenceDto::capability)
    // The whole list is rebuilt rather than one entry edited. The result therefore always holds
    // exactly the seven known capabilities, with absent ones written out explicitly as enabled.
    return copy(
        settings = capabilityOrder.map { current ->
            CapabilityPreferenceDto(
                capability = current,
                enabled = if (current == capability) {
                    enabled
                } else {
                    settingsByCapability[current]?.enabled ?: true
                },
            )
        },
    )
}

internal fun CapabilityPreferencesDto.toEmailNoticeChoice(): EmailNoticeChoice =
    EmailNoticeChoice.fromWire(emailNoticeLevel)

internal fun CapabilityPreferencesDto.withEmailNoticeChoice(
    choice: EmailNoticeChoice,
): CapabilityPreferencesDto = copy(emailNoticeLevel = choice.wire)

private fun capabilityLabel(capability: String): String = when (capability) {
    BROWSER_QUICK_ACTION_CAPABILITY -> "Quick web actions"
    BROWSER_SESSION_CAPABILITY -> "Browser sessions"
    BOUNDED_CODE_CAPABILITY -> "Technical steps"
    WORKSPACE_CAPABILITY -> "Files and work area"
    CONNECTED_APP_ACTION_CAPABILITY -> "Connected apps"
    WEATHER_READ_CAPABILITY -> "Weather"
    SCHEDULED_WORK_CAPABILITY -> "Scheduled work"
    else -> capability
}

private fun capabilityDescription(capability: String): String = when (capability) {
    BROWSER_QUICK_ACTION_CAPABILITY -> "Read or update a page through a short, focused web action"
    BROWSER_SESSION_CAPABILITY -> "Use a browser session for longer or signed-in web work"
    BOUNDED_CODE_CAPABILITY -> "Run small technical steps when the work needs them"
    WORKSPACE_CAPABILITY -> "Use files, builds, terminal tools, and a fuller work area"
    CONNECTED_APP_ACTION_CAPABILITY -> "Use actions from the apps you have connected"
    WEATHER_READ_CAPABILITY -> "Check current conditions and forecasts when your request needs them"
    SCHEDULED_WORK_CAPABILITY -> "Run the exact recurring or future work you have set up"
    else -> "Let Buddy use this capability when your request needs it"
}
