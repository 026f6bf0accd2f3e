/*
 * Pairs the loaded entitlement summary with a flag marking an ongoing background refresh.
 */
package space.pritezo.app.data

import space.pritezo.app.api.EntitlementSummaryDto

data class BuddyAccessContent(
    val entitlement: EntitlementSummaryDto,
    val refreshing: Boolean = false,
)
