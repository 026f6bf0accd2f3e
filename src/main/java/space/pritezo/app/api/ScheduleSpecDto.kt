/*
 * Holds a schedule description for kotlinx serialization; decoding requires kind and timezone, and
 * every other field becomes null when absent.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleSpecDto(
    val kind: String,
    val runAt: String? = null,
    val rrule: String? = null,
    val initialObservationAt: String? = null,
    val timezone: String,
    val originalText: String? = null,
    val followsPerson: Boolean? = null,
)
