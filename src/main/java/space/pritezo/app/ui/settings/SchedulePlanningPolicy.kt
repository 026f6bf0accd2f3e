/*
 * Converts and formats dates and times for scheduling and builds a request sentence from the
 * picked values. Dates travel as ISO strings. Date-picker values are UTC epoch milliseconds at
 * midnight, converted both ways in UTC so the calendar day never shifts with the device zone. A
 * time zone id falls back to the system default when it is blank or not recognised.
 */
package space.pritezo.app.ui.settings

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime

internal object SchedulePlanningPolicy {
    private val weekdayNames = listOf(
        "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"
    )
    private val monthNames = listOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December"
    )

    fun systemTimeZoneId(): String = TimeZone.currentSystemDefault().id

    fun resolveTimeZoneId(preferredTimeZoneId: String?): String {
        val candidate = preferredTimeZoneId?.trim().orEmpty()
        // Input is trimmed first. runCatching around TimeZone.of rejects ids the library cannot
        // parse, so null, blank or unknown ids all give the system zone.
        return candidate.takeIf { it.isNotEmpty() && runCatching { TimeZone.of(it) }.isSuccess }
            ?: systemTimeZoneId()
    }

    fun todayIsoDate(
        timeZoneId: String = systemTimeZoneId(),
        now: Instant = Clock.System.now(),
    ): String = now.toLocalDateTime(TimeZone.of(timeZoneId)).date.toString()

    fun datePickerMillis(isoDate: String): Long =
        LocalDate.parse(isoDate).atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()

    fun isoDateFromPickerMillis(utcMillis: Long): String =
        Instant.fromEpochMilliseconds(utcMillis)
            .toLocalDateTime(TimeZone.UTC)
            .date
            .toString()

    /**
     * Compares ISO strings as text, which follows calendar order for the yyyy-MM-dd form. The
     * today date itself counts as selectable.
     */
    fun isSelectableDate(utcMillis: Long, todayIsoDate: String): Boolean =
        isoDateFromPickerMillis(utcMillis) >= todayIsoDate

    fun displayDate(isoDate: String): String {
        val date = LocalDate.parse(isoDate)
        // Indexing by ordinal depends on dayOfWeek starting at Monday and month at January, which
        // is the order of the two lists.
        return "${weekdayNames[date.dayOfWeek.ordinal]}, " +
            "${monthNames[date.month.ordinal]} ${date.day}, ${date.year}"
    }

    fun displayTime(isoTime: String): String {
        val time = LocalTime.parse(isoTime)
        val period = if (time.hour < 12) "AM" else "PM"
        // Example: "00:05" gives hour 0, shown as 12, so "12:05 AM"; "13:07" gives 1, so "1:07
        // PM"; "12:30" stays 12 with "PM".
        val hour = time.hour % 12
        val displayHour = if (hour == 0) 12 else hour
        return "$displayHour:${time.minute.toString().padStart(2, '0')} $period"
    }

    fun requestForBuddy(
        isoDate: String,
        isoTime: String?,
        timeZoneId: String,
        instruction: String,
    ): String {
        // With no time, neither a time nor a zone appears, so the sentence reads "On <date>,
        // <instruction>".
        val timing = if (isoTime == null) {
            "On ${displayDate(isoDate)}"
        } else {
            "On ${displayDate(isoDate)} at ${displayTime(isoTime)} in $timeZoneId"
        }
        return "$timing, ${instruction.trim()}"
    }
}
