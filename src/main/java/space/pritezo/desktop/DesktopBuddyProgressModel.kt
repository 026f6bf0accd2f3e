/*
 * Snapshot of buddy progress: current line, elapsed label, ticker history and a
 * waiting-for-first-update flag.
 */
package space.pritezo.desktop

import space.pritezo.app.ui.model.BuddyTickerEvent

internal data class DesktopBuddyProgressModel(
    val currentLine: String,
    val elapsedLabel: String,
    val historyEvents: List<BuddyTickerEvent>,
    val waitingForFirstUpdate: Boolean,
)
