/*
 * Serializable close-tab reply: a ref plus its status, both plain strings.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class RequestBrowserTabCloseResponseDto(
    val ref: String,
    val status: String,
)
