/*
 * Serializable error body with a code and message; a missing requestId decodes as null.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiErrorBodyDto(
    val code: String,
    val message: String,
    val requestId: String? = null,
)
