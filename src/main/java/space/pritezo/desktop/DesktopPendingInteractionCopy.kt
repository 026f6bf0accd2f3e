/*
 * Collects the fixed English labels and small text builders for the pending-interaction UI, so its
 * wording lives in one place. Each builder only puts its arguments into a sentence template.
 */
package space.pritezo.desktop

import space.pritezo.app.data.PendingConnectionStatus

object DesktopPendingInteractionCopy {
    const val NEEDS_YOU = "Needs you"
    const val NEXT = "Next"
    const val YOUR_ANSWER = "Your answer"
    const val SEND = "Send"
    const val CONTINUE = "Continue"
    const val OPEN_BROWSER = "Open browser"
    const val CONFIRM = "Confirm"
    const val DECLINE = "Decline"
    const val DONE = "Done"
    const val CANCEL = "Cancel"

    fun contentDescription(prompt: String): String = "Buddy needs your input. $prompt"

    fun moreWaiting(count: Int): String = "$count more waiting"

    fun connect(providerLabel: String): String = "Connect $providerLabel"

    fun signIn(displayName: String): String = "Sign in to $displayName"

    /**
     * The when has no else branch, so any new PendingConnectionStatus value must be added here
     * before this compiles.
     */
    fun connectionStatus(
        providerLabel: String,
        status: PendingConnectionStatus,
    ): String =
        when (status) {
            // NeedsConnection gives an empty string, so callers show no status text for that
            // state.
            PendingConnectionStatus.NeedsConnection -> ""
            PendingConnectionStatus.Connecting -> "Connecting $providerLabel…"
            PendingConnectionStatus.Checking -> "Checking $providerLabel…"
            PendingConnectionStatus.Unknown -> "Buddy is checking this connection."
        }
}
