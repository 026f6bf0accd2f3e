/*
 * Serializable wrapper whose single field carries an EntitlementSummaryDto under the key
 * entitlement.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class GetEntitlementResponseDto(
    val entitlement: EntitlementSummaryDto,
)
