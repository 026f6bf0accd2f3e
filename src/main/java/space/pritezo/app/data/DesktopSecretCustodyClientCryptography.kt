/*
 * Encrypts a plaintext with AES-GCM under a freshly generated random key share and IV, binding the
 * caller's additional authenticated data. The object's encrypt fills both random buffers, gets an
 * initialized cipher from the file-private helper, and returns Unavailable instead of propagating
 * any exception thrown along the way.
 */
package space.pritezo.app.data

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object DesktopSecretCustodyClientCryptography : SecretCustodyClientCryptography {
    /**
     * Created on first use, then shared by every encrypt call.
     */
    private val secureRandom: SecureRandom by lazy { SecureRandom() }

    override fun encrypt(
        plaintext: ByteArray,
        aad: ByteArray,
    ): SecretCustodyClientEncryptionResult {
        // Sizes come from the policy, so the helper's length checks pass.
        val share = ByteArray(SecretCustodyClientCryptoPolicy.SHARE_BYTE_LENGTH)
        val iv = ByteArray(SecretCustodyClientCryptoPolicy.IV_BYTE_LENGTH)
        var ciphertextAndTag: ByteArray? = null
        return try {
            secureRandom.nextBytes(share)
            secureRandom.nextBytes(iv)
            val cipher = secretCustodyGcmEncryptCipher(
                share = share,
                iv = iv,
                aad = aad,
            )
            val encrypted = cipher.doFinal(plaintext).also { ciphertextAndTag = it }
            SecretCustodyClientEncryptionResult.Encrypted(
                cipher = encrypted,
                share = share,
                iv = iv,
            )
        } catch (_: Exception) {
            SecretCustodyClientEncryptionResult.Unavailable
        } finally {
            // Wipe key material and buffers on every path.
            ciphertextAndTag?.fill(0)
            share.fill(0)
            iv.fill(0)
        }
    }
}

private fun secretCustodyGcmEncryptCipher(
    share: ByteArray,
    iv: ByteArray,
    aad: ByteArray,
): Cipher {
    // A failed precondition throws IllegalArgumentException, which encrypt turns into Unavailable.
    require(share.size == SecretCustodyClientCryptoPolicy.SHARE_BYTE_LENGTH) {
        "secret_custody_share_length_invalid"
    }
    require(iv.size == SecretCustodyClientCryptoPolicy.IV_BYTE_LENGTH) {
        "secret_custody_iv_length_invalid"
    }
    return Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(share, "AES"),
            GCMParameterSpec(SecretCustodyClientCryptoPolicy.GCM_TAG_LENGTH_BITS, iv),
        )
        // AAD must be supplied before doFinal, so the GCM tag authenticates it along with the
        // ciphertext.
        updateAAD(aad)
    }
}
