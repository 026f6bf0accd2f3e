package space.pritezo.desktop

import java.awt.Component
import java.nio.file.Files
import java.nio.file.Path

/**
 * Result of choosing an editable-artifact source file.
 */
sealed interface DesktopEditableArtifactUploadPick {
  /** A file was picked and its text read. */
  data class Ready(
    val fileName: String,
    val text: String,
  ) : DesktopEditableArtifactUploadPick

  /** The user dismissed the picker. */
  data object Cancelled : DesktopEditableArtifactUploadPick

  /** The file could not be imported; [message] describes why. */
  data class Rejected(val message: String) : DesktopEditableArtifactUploadPick
}

/**
 * Limit applies to the file's byte size on disk. A file of exactly 2,400,000 bytes is still
 * accepted.
 */
private const val MAX_DOCUMENT_UPLOAD_BYTES = 2_400_000L

fun chooseDesktopEditableArtifactUpload(parent: Component): DesktopEditableArtifactUploadPick {
    val path = try {
        // Any failure while opening the dialog is reported as Rejected. A null path means the user
        // dismissed it, so the result is Cancelled.
        DesktopNativeFileDialog.openFile(
            parent,
            DesktopOpenFileDialogRequest(
                "Upload a document",
                DesktopFileDialogFilter(
                    "Text or Markdown",
                    "*.txt;*.md;*.markdown"
                )
            )
        )
    } catch (_: Throwable) {
        return DesktopEditableArtifactUploadPick.Rejected(
            "That file couldn't be read. Plain text or Markdown works best."
        )
    } ?: return DesktopEditableArtifactUploadPick.Cancelled
    return readDesktopEditableArtifactUpload(path)
}

fun readDesktopEditableArtifactUpload(path: Path): DesktopEditableArtifactUploadPick = try {
    readBoundedDocumentUpload(path)
} catch (_: Throwable) {
    DesktopEditableArtifactUploadPick.Rejected(
        "That file couldn't be read. Plain text or Markdown works best."
    )
}

private fun readBoundedDocumentUpload(path: Path): DesktopEditableArtifactUploadPick {
    // The size is checked before reading, so an oversized file is never loaded into memory.
    if (Files.size(path) > MAX_DOCUMENT_UPLOAD_BYTES) {
        return DesktopEditableArtifactUploadPick.Rejected(
            "That file is too big for a shared draft. Documents hold a couple of megabytes. " +
                "Splitting it or exporting a plainer version would work."
        )
    }

    // Decodes as UTF-8 and throws on malformed bytes. The caller turns that into Rejected.
    val text = Files.readString(path)
    return DesktopEditableArtifactUploadPick.Ready(path.fileName.toString(), text)
}
