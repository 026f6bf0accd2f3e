/*
 * Builds the account-deletion request body from a confirmation string the user typed in.
 */
@file:JvmName("AccountDeletionApiKt")

package space.pritezo.app.api

fun deleteAccountRequest(confirmation: String): DeleteAccountRequestDto {
    val normalizedConfirmation = confirmation.trim()
    // Blank or whitespace-only input fails with IllegalArgumentException, so "  x " is sent as
    // "x".
    require(normalizedConfirmation.isNotEmpty()) { "account_deletion_confirmation_required" }
    return DeleteAccountRequestDto(confirmEmail = normalizedConfirmation)
}
