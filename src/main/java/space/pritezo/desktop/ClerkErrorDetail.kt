/*
 * Models one error entry decoded from JSON, with every field optional.
 */
package space.pritezo.desktop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null defaults let entries that lack any key still decode.
 */
@Serializable
data class ClerkErrorDetail(
    val code: String? = null,
    val message: String? = null,
    @SerialName("long_message") val longMessage: String? = null,
)
