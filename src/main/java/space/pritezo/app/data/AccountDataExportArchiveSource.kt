/*
 * A single-method interface that pushes an archive through a suspending callback taking a byte
 * array and an Int.
 */
package space.pritezo.app.data

fun interface AccountDataExportArchiveSource {
    suspend fun streamTo(writeChunk: suspend (ByteArray, Int) -> Unit)
}
