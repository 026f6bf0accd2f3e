/*
 * Holds a ticker's current line, elapsed label, events, optional start time and a flag for waiting
 * on the first update.
 */
package space.pritezo.app.ui.model

data class BuddyTicker(
    val currentLine: String,
    val elapsedLabel: String,
    val events: List<BuddyTickerEvent> = emptyList(),
    val startedAtEpochMillis: Long? = null,
    val waitingForFirstUpdate: Boolean = false,
)
