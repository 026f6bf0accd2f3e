/*
 * Deletes the account on a confirmation string, and throws unless overridden.
 */
package space.pritezo.app.api

interface AccountDeletionApi {
    suspend fun deleteAccount(confirmation: String): DeleteAccountResponseDto {
        throw UnsupportedOperationException("account_deletion_not_supported")
    }
}
