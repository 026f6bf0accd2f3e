/*
 * Converts in both directions between stored schedule specs and the editable fields of a scheduled
 * task. draftFor splits a spec into mode, date, time, timezone and expression fields.
 * createSchedule validates those fields and builds a spec from them. Recurring specs get
 * DTSTART/RRULE text, and one-time specs get an ISO runAt instant. Validation failures return a
 * ScheduledTaskEditResult that carries a user-facing message instead of a schedule.
 */
package space.pritezo.app.ui.settings

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import space.pritezo.app.api.ScheduleSpecDto

private const val RECURRING_SCHEDULE_KIND = "recurring"
private const val ONE_TIME_SCHEDULE_KIND = "one_time"
private const val ADAPTIVE_SCHEDULE_KIND = "adaptive"
private const val LAST_HOUR_OF_DAY = 23
private const val LAST_MINUTE_OF_HOUR = 59
private const val FIRST_TWELVE_HOUR_CLOCK_HOUR = 1
private const val LAST_TWELVE_HOUR_CLOCK_HOUR = 12
const val MINUTELY_SCHEDULE_MINIMUM_INTERVAL_MINUTES = 1

// Pads a whole-second UTC timestamp to millisecond precision, as JavaScript's toISOString() emits.
private fun Instant.toJavaScriptIsoTimestamp(): String {
    val isoTimestamp = toString()
    // Padding happens only for a Z-suffixed string with no fraction after the last colon. For
    // example, 09:30:00Z becomes 09:30:00.000Z, while a value that already has fractional seconds
    // is returned unchanged.
    return if (isoTimestamp.endsWith('Z') && '.' !in isoTimestamp.substringAfterLast(':')) {
        isoTimestamp.dropLast(1) + ".000Z"
    } else {
        isoTimestamp
    }
}

internal object ScheduledTaskEditPolicy {
    fun draftFor(schedule: ScheduleSpecDto): ScheduledTaskEditDraft {
        return when (schedule.kind) {
            // A recurring spec without originalText gives an empty expression and marks the timing
            // as not editable.
            RECURRING_SCHEDULE_KIND -> ScheduledTaskEditDraft(
                mode = RECURRING_SCHEDULE_KIND,
                timezone = schedule.timezone,
                recurringExpression = schedule.originalText.orEmpty(),
                timingEditable = !schedule.originalText.isNullOrBlank(),
            )
            ONE_TIME_SCHEDULE_KIND -> {
                // A null runAt, an unknown zone id or an unparsable instant all leave
                // localDateTime null, so date and time fall back to empty strings.
                val localDateTime = runCatching {
                    val timezoneOffset = TimeZone.of(schedule.timezone)
                    schedule.runAt?.let { Instant.parse(it).toLocalDateTime(timezoneOffset) }
                }.getOrNull()
                ScheduledTaskEditDraft(
                    mode = ONE_TIME_SCHEDULE_KIND,
                    date = localDateTime?.date?.toString().orEmpty(),
                    time = localDateTime?.let { local ->
                        "${local.hour.toString().padStart(2, '0')}:${local.minute.toString().padStart(2, '0')}"
                    }.orEmpty(),
                    timezone = schedule.timezone,
                )
            }
            else -> ScheduledTaskEditDraft(
                timezone = schedule.timezone,
                timingEditable = false,
                watchTiming = schedule.kind == ADAPTIVE_SCHEDULE_KIND,
            )
        }
    }

    /**
     * The now parameter is used only by minutely rules, where it becomes DTSTART; passing a fixed
     * instant makes that output predictable.
     */
    fun createSchedule(
        mode: String,
        date: String,
        time: String,
        timezone: String,
        recurringExpression: String,
        now: Instant = Clock.System.now(),
    ): ScheduledTaskEditResult {
        val trimmedTimezone = timezone.trim()
        if (trimmedTimezone.isBlank()) return ScheduledTaskEditResult(message = "Add a time zone.")
        // TimeZone.of throws on an unknown id, and the non-local return exits createSchedule with
        // a message.
        val timezoneOffset = runCatching { TimeZone.of(trimmedTimezone) }.getOrElse {
            return ScheduledTaskEditResult(message = "Use a valid time zone like America/Denver.")
        }
        // Any mode other than one_time, including an unknown value, goes through the recurring
        // path.
        return if (mode == ONE_TIME_SCHEDULE_KIND) {
            runCatching {
                val normalizedDate = date.trim()
                val normalizedTime = time.trim()
                // LocalDate.parse and LocalTime.parse expect ISO forms. Any parse or conversion
                // failure is caught below and reported as a single message.
                val instant = LocalDateTime(
                    LocalDate.parse(normalizedDate),
                    LocalTime.parse(normalizedTime),
                ).toInstant(timezoneOffset)
                ScheduledTaskEditResult(
                    schedule = ScheduleSpecDto(
                        kind = ONE_TIME_SCHEDULE_KIND,
                        runAt = instant.toJavaScriptIsoTimestamp(),
                        timezone = trimmedTimezone,
                        originalText = "$normalizedDate $normalizedTime",
                    ),
                )
            }.getOrElse { ScheduledTaskEditResult(message = "Choose a date and time.") }
        } else {
            recurringSchedule(trimmedTimezone, recurringExpression, timezoneOffset, now)
        }
    }

    private fun recurringSchedule(
        timezone: String,
        recurringExpression: String,
        timezoneOffset: TimeZone,
        now: Instant,
    ): ScheduledTaskEditResult {
        val expression = recurringExpression.trim()
        if (expression.isBlank()) {
            return ScheduledTaskEditResult(message = "Describe when this should repeat.")
        }
        // The minutely pattern is tried first and must match the whole expression; for example,
        // "every 15 minutes" gives an interval of 15.
        minutelyRecurringPattern.matchEntire(expression)?.let { match ->
            val interval = match.groupValues[1].toLongOrNull()
                ?: return ScheduledTaskEditResult(message = "Check the timing before saving.")
            // An expression such as "every 0 minutes" is rejected here.
            if (interval < MINUTELY_SCHEDULE_MINIMUM_INTERVAL_MINUTES) {
                return ScheduledTaskEditResult(message = ScheduledTasksScreenCopy.EDIT_MINUTELY_INTERVAL_TOO_SHORT)
            }
            // DTSTART is the current local time in the chosen zone with seconds zeroed. For
            // example, 14:07 local gives T140700, preceded by the date in compact yyyyMMdd form.
            val start = now.toLocalDateTime(timezoneOffset)
            val startDate = start.date.toString().replace("-", "")
            val startTime = "${start.hour.toString().padStart(2, '0')}${start.minute.toString().padStart(2, '0')}00"
            return ScheduledTaskEditResult(
                schedule = ScheduleSpecDto(
                    kind = RECURRING_SCHEDULE_KIND,
                    rrule = "DTSTART;TZID=$timezone:$startDate" +
                        "T$startTime\nRRULE:FREQ=MINUTELY;INTERVAL=$interval",
                    timezone = timezone,
                    originalText = expression,
                ),
            )
        }
        // Only "every <day, weekday(s) or weekday name> at H[:MM] [am|pm]" is accepted, and
        // anything else is rejected.
        val match = simpleRecurringPattern.matchEntire(expression)
            ?: return ScheduledTaskEditResult(message = "Check the timing before saving.")
        val hour = match.groupValues[2].toInt()
        // The minutes group is optional, so "at 7" means minute 0.
        val minute = match.groupValues[3].ifBlank { "0" }.toInt()
        val meridiem = match.groupValues[4].lowercase()
        val validHour = hour in 0..LAST_HOUR_OF_DAY
        val validMinute = minute in 0..LAST_MINUTE_OF_HOUR
        // With am or pm the hour must be 1–12, so "0 pm" and "13 pm" fail while a bare "13"
        // passes.
        val validMeridiemHour = meridiem.isBlank() || hour in FIRST_TWELVE_HOUR_CLOCK_HOUR..LAST_TWELVE_HOUR_CLOCK_HOUR
        if (!validHour || !validMinute || !validMeridiemHour) {
            return ScheduledTaskEditResult(message = "Check the timing before saving.")
        }
        // For example, 12 am becomes 0, 12 pm stays 12, and 7 pm becomes 19.
        val normalizedHour = when (meridiem) {
            "am" -> hour % 12
            "pm" -> (hour % 12) + 12
            else -> hour
        }
        // The cadence is lowercased because the regex ignores case, so "Every Monday" still maps
        // to MO through weekdayCode.
        val cadence = match.groupValues[1].lowercase()
        val rule = when (cadence) {
            "weekdays", "weekday" -> "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR"
            "day" -> "FREQ=DAILY"
            else -> "FREQ=WEEKLY;BYDAY=${cadence.weekdayCode()}"
        }
        // Unlike minutely rules, DTSTART here uses a fixed date and only the time varies. For
        // example, "every weekday at 7:05 pm" gives T190500 with BYDAY=MO,TU,WE,TH,FR.
        val startTime = "${normalizedHour.toString().padStart(2, '0')}${minute.toString().padStart(2, '0')}00"
        return ScheduledTaskEditResult(
            schedule = ScheduleSpecDto(
                kind = RECURRING_SCHEDULE_KIND,
                rrule = "DTSTART;TZID=$timezone:19700105T$startTime\nRRULE:$rule",
                timezone = timezone,
                originalText = expression,
            ),
        )
    }

    private fun String.weekdayCode(): String = when (this) {
        "monday" -> "MO"
        "tuesday" -> "TU"
        "wednesday" -> "WE"
        "thursday" -> "TH"
        "friday" -> "FR"
        "saturday" -> "SA"
        "sunday" -> "SU"
        else -> error("unsupported_weekday")
    }

    private val minutelyRecurringPattern =
        Regex(
            "every\\s+(\\d+)\\s+minutes?",
            RegexOption.IGNORE_CASE,
        )
    /**
     * Group 1 is the cadence, group 2 the hour, group 3 the optional minutes and group 4 the
     * optional meridiem. The regex only limits the digit count, and the ranges are checked
     * afterwards.
     */
    private val simpleRecurringPattern = Regex(
        "every\\s+(day|weekday|weekdays|monday|tuesday|wednesday|thursday|friday|saturday|sunday)" +
            "\\s+at\\s+(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm)?",
        RegexOption.IGNORE_CASE,
    )
}
