/*
 * Fixed text for the account deletion setting and its confirmation dialog. The dialog asks the
 * user to type the account email before confirming.
 */
package space.pritezo.app.ui.settings

object AccountDeletionCopy {
    const val TITLE = "Delete your account"
    const val DETAIL =
        "Permanently remove your conversations, memory, settings, and account data stored by VXBE. Some billing or safety records may be retained as required."
    const val ACTION = "Delete account"
    const val DIALOG_TITLE = "Delete your account?"
    const val DIALOG_DETAIL =
        "This can't be undone. Type the email on your account to confirm. You'll be signed out after the request is accepted."
    const val DIALOG_BILLING_DETAIL =
        "If you have a plan, it won't renew and you won't be charged again. Your account and conversations are deleted right away, and access ends today. We keep a few billing and safety records, as our privacy policy explains."
    /**
     * Labels the field where the user types the email; CONFIRMATION_REQUIRED is the prompt when it
     * is empty.
     */
    const val CONFIRMATION_LABEL = "Account email"
    const val CONFIRMATION_REQUIRED = "Type your account email to continue."
    const val CONFIRM_ACTION = "Delete permanently"
    const val CANCEL_ACTION = "Keep my account"
    const val DELETING = "Deleting..."
    /**
     * Shown when the typed email does not match, and is kept apart from FAILURE, which is used
     * when the deletion request itself could not start.
     */
    const val CONFIRMATION_FAILED = "That email didn't match your account. Try again."
    const val FAILURE =
        "Deletion couldn't start right now. Your account is still here. Try again."
}
