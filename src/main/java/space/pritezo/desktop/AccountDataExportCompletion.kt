/*
 * Serializable summary of a finished account data export, with its status, completion time and
 * counts written.
 */
package space.pritezo.desktop

import kotlinx.serialization.Serializable

@Serializable
internal data class AccountDataExportCompletion(
    val schemaVersion: Int,
    val status: String,
    val completedAt: String,
    val entriesWritten: Int,
    val artifactFilesWritten: Int,
    val artifactBytesWritten: Long
)
