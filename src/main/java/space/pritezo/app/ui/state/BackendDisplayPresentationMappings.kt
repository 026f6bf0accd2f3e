/*
 * Formats backend codes, byte counts and timestamps into short display labels, and unrecognized
 * codes mostly fall back to the code with underscores turned into spaces. A timestamp string is
 * parsed as an instant, then as a plain date. An instant is shown as a clock time if it falls
 * today and as a day label otherwise.
 */
package space.pritezo.app.ui.state

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

private const val BYTES_PER_KIBIBYTE = 1024L
private const val BYTES_PER_MEBIBYTE = 1024L * BYTES_PER_KIBIBYTE

internal fun String.toEntitlementLabel(tier: String?): String = when (this) {
    "active" -> tier?.replaceFirstChar { it.uppercase() }?.let { "$it plan active" } ?: "Plan active"
    "cancelled" -> "Plan cancelled"
    "past_due" -> "Plan needs attention"
    else -> replace('_', ' ')
}

internal fun String.toScopeLabel(): String =
    replace('.', ' ')
        .replace('_', ' ')
        .replaceFirstChar { it.uppercase() }

internal fun String.toKindLabel(): String =
    replace('_', ' ').replaceFirstChar { it.uppercase() }

internal fun String.toDeliveryLabel(): String = when (this) {
    "inline" -> "Inline"
    "attachment" -> "Attachment"
    "saved_file" -> "Saved"
    "external_link" -> "Link"
    else -> replace('_', ' ')
}

internal fun Long.toByteSizeLabel(): String = when {
    // Rounding happens inside each branch, so 1048575 bytes stays in the KB branch and reads 1024
    // KB.
    this >= BYTES_PER_MEBIBYTE -> "${roundedUnits(BYTES_PER_MEBIBYTE)} MB"
    this >= BYTES_PER_KIBIBYTE -> "${roundedUnits(BYTES_PER_KIBIBYTE)} KB"
    else -> "$this B"
}

/**
 * This rounds half up. With unit 1024, 1536 bytes gives 1 + 1 = 2, while 1535 leaves a remainder
 * of 511 and gives 1.
 */
private fun Long.roundedUnits(unit: Long): Long =
    div(unit) + if (rem(unit) >= unit / 2L) 1L else 0L

internal fun String.toShortLabel(
    now: Instant = Clock.System.now(),
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
): String {
    if (isBlank()) return "Just now"
    val currentLocal = now.toLocalDateTime(timeZone)
    val instant = runCatching { Instant.parse(this) }.getOrNull()
    // If the string is not an instant, it is tried as a date-only string. If that also fails, the
    // input is returned unchanged.
    if (instant == null) {
        val date = runCatching { LocalDate.parse(this) }.getOrNull()
        return date?.toFriendlyDayLabel(currentLocal.date) ?: this
    }
    val localDateTime = instant.toLocalDateTime(timeZone)
    return if (localDateTime.date == currentLocal.date) {
        localDateTime.hour.toFriendlyClockLabel(localDateTime.minute)
    } else {
        localDateTime.date.toFriendlyDayLabel(currentLocal.date)
    }
}
