/*
 * Holds user-visible text for the saved-file preview panel, covering loading, opening, saving,
 * failures, and actions. It also has small formatters that build labels from a file name or page
 * numbers.
 */
package space.pritezo.app.ui.result

object SavedFilePreviewCopy {
    const val PANEL_TITLE = "Saved file"
    const val OPEN_FAILURE = "That saved file couldn't open. Try again."
    const val OPEN_UNAVAILABLE = "That saved file isn't ready to open yet."
    const val LOADING_LABEL = "Getting this file…"
    /**
     * Used when the file can be both saved and opened; the variant below drops the mention of
     * opening.
     */
    const val PREVIEW_UNAVAILABLE =
        "This file can't be shown here yet, but you can still save or open it."
    const val PREVIEW_UNAVAILABLE_SAVE_ONLY =
        "This file can't be shown here yet, but you can still save it."
    const val LOAD_FAILURE = "That saved file couldn't load. Try again."
    const val FILE_UNAVAILABLE = "That file is no longer available."
    const val RETRY_ACTION = "Try again"
    const val SAVE_TO_DEVICE_ACTION = "Save to device"
    const val OPEN_ACTION = "Open"
    const val CLOSE_ACTION = "Close preview"
    const val SAVE_DIALOG_TITLE = "Save this file"
    const val SAVE_FAILURE = "That file couldn't be saved. Try again."
    const val DOWNLOAD_HANDOFF_LABEL = "Your browser is downloading this file."

    /**
     * Joins the two labels with a middle dot, for example "PDF" and "2 MB" give "PDF · 2 MB".
     */
    fun detailLine(kindLabel: String, sizeLabel: String): String =
        "$kindLabel · $sizeLabel"

    fun openingLabel(name: String): String =
        "Opening $name…"

    fun openedLabel(name: String): String =
        "Opened $name."

    fun savedToLabel(fileName: String): String =
        "Saved $fileName."

    /**
     * Numbers are printed exactly as passed, so a zero-based index would read "Page 0 of 3".
     */
    fun pageContentDescription(page: Int, totalPages: Int): String =
        "Page $page of $totalPages"
}
