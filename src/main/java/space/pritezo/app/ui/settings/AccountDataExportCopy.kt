/*
 * Fixed text for the settings entry that saves a copy of account data. It includes a default
 * archive file name.
 */
package space.pritezo.app.ui.settings

object AccountDataExportCopy {
    const val TITLE = "Download your data"
    const val DETAIL =
        "Save a copy of your conversations, memories, settings, and files."
    const val ACTION = "Save my data"
    const val SAVING = "Putting your data together..."
    const val FAILURE = "Your data couldn't be saved. Try again."
    const val DEFAULT_FILE_NAME = "vxbe-buddy-data.zip"

    /**
     * Gives the same "Saved …" wording as the saved-file preview.
     */
    fun saved(fileName: String): String = "Saved $fileName."
}
