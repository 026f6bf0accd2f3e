/*
 * Stages each hidden value by encrypting it through an injected cryptography implementation with
 * the fixed client AAD, then builds a DTO holding the ordinal, kind, Base64 ciphertext-with-tag
 * and Base64 IV, and keeps the Base64 share beside that DTO. The plaintext bytes and the raw
 * output buffers are zero-filled as soon as they have been used. The result is all or nothing: too
 * many inputs, or any unavailable encryption, returns an empty list, while exceptions propagate to
 * the caller.
 */
package space.pritezo.app.data

import kotlin.collections.fill
import kotlin.io.encoding.Base64
import kotlin.text.encodeToByteArray
import space.pritezo.app.api.dto.ClientStagedHiddenValueDto

object SecretCustodyClientEncryption {
    fun stage(
        hiddenValues: List<SecretAwareInputSafety.HiddenValue>,
        cryptography: SecretCustodyClientCryptography,
    ): List<StagedHiddenValue> {
        // Nine or more values stage nothing at all; exactly eight are still processed.
        if (hiddenValues.size > SecretCustodyClientCryptoPolicy.MAX_STAGED_HIDDEN_VALUES) {
            return emptyList()
        }
        val staged = ArrayList<StagedHiddenValue>()
        hiddenValues.forEach { hiddenValue ->
            val plaintext = hiddenValue.value.encodeToByteArray()
            val encrypted =
                try {
                    cryptography.encrypt(
                        plaintext = plaintext,
                        aad = SecretCustodyClientCryptoPolicy.CLIENT_AAD.encodeToByteArray(),
                    )
                } finally {
                    // This runs even when encrypt throws, so the UTF-8 plaintext is cleared on
                    // every path.
                    plaintext.fill(0)
                }
            when (encrypted) {
                is SecretCustodyClientEncryptionResult.Encrypted -> {
                    val ciphertextAndTag = encrypted.ciphertextAndTag
                    val iv = encrypted.iv
                    // The share is taken here and wiped together with the other buffers once it
                    // has been encoded.
                    val share = encrypted.takeShare()
                    staged += try {
                        StagedHiddenValue(
                            ClientStagedHiddenValueDto(
                                hiddenValue.ordinal,
                                hiddenValue.kind,
                                Base64.encode(ciphertextAndTag),
                                Base64.encode(iv),
                            ),
                            Base64.encode(share),
                        )
                    } finally {
                        ciphertextAndTag.fill(0)
                        iv.fill(0)
                        share.fill(0)
                    }
                }
                // One unavailable result discards every value already staged.
                SecretCustodyClientEncryptionResult.Unavailable -> return emptyList()
            }
        }
        return staged
    }
}
