/*
 * Serializable envelope that holds the error body under an "error" field.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiErrorResponseDto(
    val error: ApiErrorBodyDto,
)
