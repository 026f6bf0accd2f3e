/*
 * Groups the settings state values with the callbacks that act on them, so they can be passed
 * around as one immutable value. Each state field is followed by its own callbacks: AI content
 * observability has refresh and enable, text pairing has phone number, code request and
 * disconnect, and deletion takes a String. Nothing here calls any of them.
 */
package space.pritezo.desktop

import space.pritezo.app.data.AccountDataExportState
import space.pritezo.app.data.AccountDeletionState
import space.pritezo.app.ui.settings.AiContentObservabilityPreferenceState
import space.pritezo.app.ui.settings.EmailNoticeChoice
import space.pritezo.app.ui.settings.EmailNoticePreferenceState
import space.pritezo.app.ui.settings.NotificationSettingsState
import space.pritezo.app.ui.settings.TextPairingState

/**
 * As a data class, two sections are equal only when every state and every lambda reference match,
 * so rebuilding the lambdas produces an unequal value.
 */
internal data class DesktopAppSettingsSection(
    val aiContentObservability: AiContentObservabilityPreferenceState,
    val notifications: NotificationSettingsState,
    val emailNotices: EmailNoticePreferenceState,
    val onRefreshAiContentObservability: () -> Unit,
    val onSetAiContentObservabilityEnabled: (Boolean) -> Unit,
    val onSetNotificationsEnabled: (Boolean) -> Unit,
    val onSetEmailNoticeChoice: (EmailNoticeChoice) -> Unit,
    val textPairing: TextPairingState,
    val onSetTextPairingPhoneNumber: (String) -> Unit,
    val onRequestTextPairingCode: () -> Unit,
    val onDisconnectText: () -> Unit,
    val accountDataExport: AccountDataExportState,
    val onExportAccountData: () -> Unit,
    val accountDeletion: AccountDeletionState,
    val onDeleteAccount: (String) -> Unit,
)
