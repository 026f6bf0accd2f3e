/*
 * Streams an account data export to the caller one chunk at a time.
 */
package space.pritezo.app.api

interface AccountDataExportApi {
    suspend fun streamAccountDataExport(writeChunk: suspend (bytes: ByteArray, length: Int) -> Unit) {
        // Throws unless an implementation overrides this default.
        throw UnsupportedOperationException("Account data export is not supported.")
    }
}
