/*
 * Encrypts plaintext with associated data and returns a result that callers check for either
 * encrypted output or unavailability.
 */
package space.pritezo.app.data

interface SecretCustodyClientCryptography {
    fun encrypt(
        plaintext: ByteArray,
        aad: ByteArray,
    ): SecretCustodyClientEncryptionResult
}
