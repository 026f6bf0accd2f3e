package space.pritezo.desktop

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
