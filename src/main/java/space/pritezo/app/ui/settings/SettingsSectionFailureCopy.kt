/*
 * Fixed message strings for settings sections, one each for the LIMITED, REJECTED and FAILURE
 * outcomes.
 */
package space.pritezo.app.ui.settings

internal object SettingsSectionFailureCopy {
    const val LIMITED = "Give this a minute, then try again."
    const val REJECTED = "That can't be shown right now."
    const val FAILURE = "This didn't load. Try again in a moment."
}
