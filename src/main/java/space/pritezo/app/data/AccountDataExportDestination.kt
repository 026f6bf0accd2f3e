/*
 * A named target that saves an export archive by reading from the source it is given.
 */
package space.pritezo.app.data

interface AccountDataExportDestination {
    val displayName: String

    suspend fun save(source: AccountDataExportArchiveSource)
}
