/*
 * Fixed text for a single on/off notifications setting, with a title, a label and one detail line
 * each for the enabled and disabled states.
 */
package space.pritezo.app.ui.settings

internal object NotificationSettingsCopy {
    const val TITLE = "Notifications"

    const val DETAIL =
        "Choose whether VXBE can get your attention when Buddy needs you or has an important update."

    const val SETTING_LABEL = "Let VXBE notify me"

    const val ENABLED_DETAIL =
        "VXBE can let you know when Buddy needs you or has an important update."

    const val DISABLED_DETAIL =
        "VXBE stays quiet outside the app. Needs-you markers still appear inside your chats."
}
