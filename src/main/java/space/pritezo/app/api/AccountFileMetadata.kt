/*
 * Describes a file's title, MIME type and byte size, without its content.
 */
package space.pritezo.app.api

data class AccountFileMetadata(
    val title: String,
    val mimeType: String,
    val byteSize: Long,
)
