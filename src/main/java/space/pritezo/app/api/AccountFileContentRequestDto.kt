/*
 * Serializable request body that names the file whose content is wanted.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class AccountFileContentRequestDto(
    val fileReference: String,
)
