/*
 * Supplies a client cryptography whose encrypt ignores its inputs and always returns Unavailable.
 */
package space.pritezo.app.data

object UnavailableSecretCustodyClientCryptography : SecretCustodyClientCryptography {
    override fun encrypt(
        plaintext: ByteArray,
        aad: ByteArray,
    ): SecretCustodyClientEncryptionResult = SecretCustodyClientEncryptionResult.Unavailable
}
