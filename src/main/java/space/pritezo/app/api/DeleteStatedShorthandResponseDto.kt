/*
 * A kotlinx-serializable record of two strings: a shorthand id and its status.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class DeleteStatedShorthandResponseDto(
    val shorthandId: String,
    val status: String,
)
