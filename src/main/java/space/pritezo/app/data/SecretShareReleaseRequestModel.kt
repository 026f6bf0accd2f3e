/*
 * Pairs a share-release request's ref id and slot with a message id and ordinal.
 */
package space.pritezo.app.data

data class SecretShareReleaseRequestModel(
    val refId: String,
    val slot: String,
    val messageId: String,
    val ordinal: Int,
)
