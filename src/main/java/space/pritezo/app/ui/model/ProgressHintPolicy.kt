/*
 * Trims the given line and returns it, or WORKING_LINE if null or blank.
 */
package space.pritezo.app.ui.model

object ProgressHintPolicy {
    const val WORKING_LINE = "Working on it"

    fun resolveTickerLine(safeCurrentLine: String? = null): String =
        safeCurrentLine?.trim()?.takeIf(String::isNotEmpty) ?: WORKING_LINE
}
