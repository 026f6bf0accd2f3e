/*
 * Lets the user choose where a ZIP account-data export is saved, and checks a written archive for
 * completeness. The chooser returns null on cancel and otherwise wraps the path in
 * DesktopAccountDataExportDestination. Verification reads a completion record from inside the
 * archive and throws IllegalStateException with one shared message for any missing, unreadable or
 * inconsistent record.
 */
package space.pritezo.desktop

import space.pritezo.app.api.VxbeClientJson
import space.pritezo.app.data.AccountDataExportDestination
import java.awt.Component
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlin.io.use
import kotlin.text.Charsets
import kotlin.text.endsWith
import kotlin.text.isNotBlank

internal fun chooseDesktopAccountDataExportDestination(parent: Component): AccountDataExportDestination? {
    val selected = DesktopNativeFileDialog.saveFile(
        parent = parent,
        request = DesktopSaveFileDialogRequest(
            title = "Download your data",
            defaultFileName = "vxbe-buddy-data.zip",
            defaultExtension = "zip",
            filter = DesktopFileDialogFilter("ZIP archive", "*.zip"),
        ),
    ) ?: return null
    // The suffix check ignores case, so "Data.ZIP" is kept as chosen while "export" becomes
    // "export.zip".
    val target = if (selected.fileName.toString().endsWith(".zip", ignoreCase = true)) {
        selected
    } else {
        Path.of("$selected.zip")
    }
    return DesktopAccountDataExportDestination(target)
}

internal fun verifyCompleteAccountDataExport(path: Path) {
    ZipFile(path.toFile()).use { archive ->
        val completionEntry = checkNotNull(archive.getEntry("_meta/completion.json")) {
            ACCOUNT_DATA_EXPORT_INCOMPLETE
        }
        // Any decoding failure is reported as the same incomplete-export error rather than as a
        // parse exception.
        val completion = archive.getInputStream(completionEntry).bufferedReader(Charsets.UTF_8).use { reader ->
            runCatching {
                VxbeClientJson.json.decodeFromString<AccountDataExportCompletion>(reader.readText())
            }.getOrElse { error(ACCOUNT_DATA_EXPORT_INCOMPLETE) }
        }
        // entriesWritten must equal the count of every entry in the archive, so an archive with
        // fewer entries than recorded fails; a blank completedAt is also rejected.
        if (
            completion.schemaVersion != 1 ||
            completion.status != "complete" ||
            !completion.completedAt.isNotBlank() ||
            completion.entriesWritten != archive.size() ||
            completion.artifactFilesWritten < 0 ||
            completion.artifactBytesWritten < 0L
        ) {
            error(ACCOUNT_DATA_EXPORT_INCOMPLETE)
        }
    }
}

private const val ACCOUNT_DATA_EXPORT_INCOMPLETE = "account_data_export_incomplete"
