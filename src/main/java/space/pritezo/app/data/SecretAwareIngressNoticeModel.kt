/*
 * Holds a hidden-value count, a use-once flag and the message of an ingress notice.
 */
package space.pritezo.app.data

data class SecretAwareIngressNoticeModel(
    val hiddenValueCount: Int,
    val canUseOnce: Boolean,
    val message: String,
)
