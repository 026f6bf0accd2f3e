/*
 * Holds what the email notice setting shows, with no save in progress by default.
 */
package space.pritezo.app.ui.settings

data class EmailNoticePreferenceState(
    val choice: EmailNoticeChoice = EmailNoticeChoice.default,
    val buddyEmailAddress: String? = null,
    val saving: Boolean = false,
    val message: String? = null,
)
