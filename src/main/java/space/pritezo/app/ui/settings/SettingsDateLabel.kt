package space.pritezo.app.ui.settings

/**
 * A human date label built from the leading `yyyy-MM-dd` of an ISO-8601
 * value, or "an unknown date" when that part can't be read.
 */
internal fun isoDateLabel(value: String): String {
    // Only the first ten characters are read. Each part is parsed to an Int, so a day of "05"
    // prints as "5".
    val datePart = value.take(ISO_DATE_LENGTH).split("-")
    val year = datePart.getOrNull(0)?.toIntOrNull()
    // Month is range-checked so the SHORT_MONTHS lookup stays in bounds. Day and year are not
    // checked.
    val month = datePart.getOrNull(1)?.toIntOrNull()?.takeIf { it in 1..MONTHS_IN_YEAR }
    val day = datePart.getOrNull(2)?.toIntOrNull()
    return if (year != null && month != null && day != null) {
        "$day ${SHORT_MONTHS[month - 1]} $year"
    } else {
        "an unknown date"
    }
}

private const val ISO_DATE_LENGTH = 10
private const val MONTHS_IN_YEAR = 12

private val SHORT_MONTHS = listOf(
    "Jan", "Feb", "Mar", "Apr", "May", "Jun",
    "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
)
