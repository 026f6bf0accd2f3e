/*
 * Serializable notice holding hiddenValueCount, a canUseOnce flag and message text.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class SecretAwareIngressNoticeDto(
    val hiddenValueCount: Int,
    val canUseOnce: Boolean,
    val message: String,
)
