/*
 * Holds the outcome of client-side secret encryption: either an encrypted payload with its share
 * and IV, or a marker that no result is available.
 */
package space.pritezo.app.data

sealed interface SecretCustodyClientEncryptionResult {
    class Encrypted(
        cipher: ByteArray,
        share: ByteArray,
        iv: ByteArray,
    ) : SecretCustodyClientEncryptionResult {
        /**
         * The constructor arrays are copied, so later changes by the caller do not reach the held
         * bytes.
         */
        private val ciphertextAndTagSnapshot: ByteArray = cipher.copyOf()
        private val shareSnapshot: ByteArray = share.copyOf()
        private val ivSnapshot: ByteArray = iv.copyOf()

        /**
         * Each read returns a fresh copy, so callers cannot alter the stored bytes through the
         * getters.
         */
        val ciphertextAndTag: ByteArray
            get() = ciphertextAndTagSnapshot.copyOf()

        val share: ByteArray
            get() = shareSnapshot.copyOf()

        val iv: ByteArray
            get() = ivSnapshot.copyOf()

        // Returns a copy of the share and wipes the held bytes.
        fun takeShare(): ByteArray = shareSnapshot.copyOf().also {
            // After this, the share getter returns zeros of the original length.
            shareSnapshot.fill(0)
        }
    }

    data object Unavailable : SecretCustodyClientEncryptionResult
}
