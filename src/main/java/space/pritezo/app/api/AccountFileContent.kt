/*
 * Holds a fetched file's title, MIME type and full content in memory.
 */
package space.pritezo.app.api

data class AccountFileContent(
    val title: String,
    val mimeType: String,
    val bytes: ByteArray,
)
