package space.pritezo.app.ui.state

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import space.pritezo.app.ui.model.ChatEntry

private val shortMonthLabels = listOf(
    "Jan", "Feb", "Mar", "Apr", "May", "Jun",
    "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
)

fun String.toEpochMillisOrNull(): Long? =
    runCatching { Instant.parse(this) }.getOrNull()?.toEpochMilliseconds()

/**
 * Maps message ids to the day markers shown before them.
 *
 * A marker is placed where the local date differs from that of the previous
 * parseable message, and before the first message when it is not from today.
 * Messages with unparseable timestamps are skipped.
 */
fun conversationDayMarkers(
    messageIdToCreatedAt: List<Pair<String, String>>,
    now: Instant = Clock.System.now(),
    timeZone: TimeZone = TimeZone.currentSystemDefault()
): Map<String, ChatEntry.DayMarker> {
    val today = now.toLocalDateTime(timeZone).date
    var previousDay: LocalDate? = null
    val markers = mutableMapOf<String, ChatEntry.DayMarker>()
    messageIdToCreatedAt.forEach { (messageId, createdAt) ->
        val instant = runCatching { Instant.parse(createdAt) }.getOrNull() ?: return@forEach
        val day = instant.toLocalDateTime(timeZone).date
        // The first parseable message gets a marker only when it is not from today; later ones get
        // one whenever the date changes. Unparseable entries leave previousDay untouched.
        if ((previousDay == null && day != today) || (previousDay != null && day != previousDay)) {
            markers[messageId] = ChatEntry.DayMarker(
                id = "day_${day}",
                label = day.toFriendlyDayLabel(today)
            )
        }
        previousDay = day
    }
    return markers
}

internal fun LocalDate.toFriendlyDayLabel(today: LocalDate): String {
    val month = shortMonthLabels.getOrElse(month.ordinal) { month.toString() }
    return when {
        this == today -> "Today"
        // Counting in epoch days handles month and year boundaries: Dec 31 against a today of Jan
        // 1 differs by 1.
        today.toEpochDays() - toEpochDays() == 1L -> "Yesterday"
        year == today.year -> "$month $day"
        else -> "$month $day, $year"
    }
}

internal fun Int.toFriendlyClockLabel(minute: Int): String {
    val suffix = if (this < 12) "AM" else "PM"
    // Receiver is a 24-hour hour: with minute 5, 0 gives "12:05 AM", 12 gives "12:05 PM", 13 gives
    // "1:05 PM".
    val hour12 = when (val value = this % 12) {
        0 -> 12
        else -> value
    }
    return "$hour12:${minute.toString().padStart(2, '0')} $suffix"
}
