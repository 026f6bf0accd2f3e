/*
 * Lists account files page by page, and loads one file's content by reference, either whole or
 * streamed. Streaming hands file metadata to onMetadata and content chunks to writeChunk.
 */
package space.pritezo.app.api

interface AccountFileApi {
    suspend fun listAccountFiles(cursor: String? = null): AccountFileSearchResultDto
    suspend fun getAccountFileContent(fileReference: String): AccountFileContent
    suspend fun streamAccountFileContent(
        fileReference: String,
        onMetadata: suspend (metadata: AccountFileMetadata) -> Unit,
        writeChunk: suspend (bytes: ByteArray, length: Int) -> Unit,
    )

    /**
     * Throws unless an implementation overrides this default.
     */
    suspend fun getAccountFileDisplay(fileReference: String): ByteArray {
        throw UnsupportedOperationException("account_file_display_not_supported")
    }
}
