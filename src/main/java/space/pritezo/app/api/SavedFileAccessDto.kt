/*
 * Serializable record for a saved file's access details, where fileId and actionId are required
 * and every other field defaults to null.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class SavedFileAccessDto(
    val fileId: String,
    val actionId: String,
    val title: String? = null,
    val mimeType: String? = null,
    val byteSize: Long? = null,
    val downloadUrl: String? = null,
    val expiresAt: String? = null,
)
