/*
 * Immutable record of one account file: its reference, source, title, MIME type, byte size and
 * optional artifact identifiers.
 */
package space.pritezo.app.data

data class AccountFileModel(
    val fileReference: String,
    val source: String,
    val title: String,
    val mimeType: String,
    val byteSize: Long,
    val updatedAt: String?,
    val artifactId: String?,
    val artifactSessionId: String?,
)
