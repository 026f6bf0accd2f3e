/*
 * Fixed parameters for client-side secret encryption: the AAD label, the 32-byte share, the
 * 12-byte IV, the 128-bit GCM tag and a cap of eight staged values.
 */
package space.pritezo.app.data

object SecretCustodyClientCryptoPolicy {
    const val CLIENT_AAD = "vxbe.secret-custody.client.v1"
    const val SHARE_BYTE_LENGTH = 32
    const val IV_BYTE_LENGTH = 12
    const val GCM_TAG_LENGTH_BITS = 128
    const val MAX_STAGED_HIDDEN_VALUES = 8
}
