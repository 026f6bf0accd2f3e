package space.pritezo.app.ui.state

import space.pritezo.app.ui.settings.EmailNoticeChoice

/**
 * An interface of Settings preference commands.
 */
interface AgentPreferenceCommands {
    /**
     * Enables or disables one capability.
     */
    fun setCapabilityEnabled(
        capability: String,
        enabled: Boolean,
    )

    /** Refreshes the AI content observability preference. */
    fun refreshAiContentObservabilityPreference()

    /** Saves the AI content observability preference. */
    fun setAiContentObservabilityEnabled(enabled: Boolean)

    /**
     * Sets the email-notice choice.
     */
    fun setEmailNoticeChoice(choice: EmailNoticeChoice)
}
