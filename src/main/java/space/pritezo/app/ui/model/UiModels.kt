package space.pritezo.app.ui.model

private const val MILLIS_PER_MINUTE: Long = 60_000L

private const val MINUTES_PER_HOUR: Long = 60L

// Elapsed-time label for the ticker: "just now" under a minute, whole "Nm" under an hour,
// "Hh" on the hour, "Hh Mm" otherwise. The caller passes both epoch-millis.
fun buddyTickerElapsedLabel(
    startedAtEpochMillis: Long,
    nowEpochMillis: Long,
): String {
    // Integer division drops partial minutes, so 119,999 ms is "1m"; a start after now clamps to
    // "just now".
    val elapsedMinutes = ((nowEpochMillis - startedAtEpochMillis) / MILLIS_PER_MINUTE).coerceAtLeast(0)
    return when {
        elapsedMinutes < 1 -> "just now"
        elapsedMinutes < MINUTES_PER_HOUR -> "${elapsedMinutes}m"
        else -> {
            val hours = elapsedMinutes / MINUTES_PER_HOUR
            val minutes = elapsedMinutes % MINUTES_PER_HOUR
            // For example, 120 minutes gives "2h" and 125 minutes gives "2h 5m".
            if (minutes == 0L) "${hours}h" else "${hours}h ${minutes}m"
        }
    }
}

// Only buddy messages and work traces can be live projections; every other entry is not.
val ChatEntry.isLiveProjection: Boolean
    get() =
        when (this) {
            is ChatEntry.FromBuddy -> liveProjection
            is ChatEntry.BuddyWorkTrace -> liveProjection
            is ChatEntry.FromYou,
            is ChatEntry.PendingInteractionCard,
            is ChatEntry.SystemNotice,
            is ChatEntry.DayMarker,
            -> false
        }
