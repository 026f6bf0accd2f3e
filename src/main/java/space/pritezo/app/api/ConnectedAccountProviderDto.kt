/*
 * Holds one connected-account provider's descriptive, connection and display fields as a
 * serializable data class.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * When decoded with kotlinx.serialization, fields with defaults may be absent and take those
 * defaults, while every field without a default must be present or decoding fails.
 */
@Serializable
data class ConnectedAccountProviderDto(
    val providerKey: String,
    val label: String,
    val displayName: String,
    val description: String,
    val kind: String,
    val supportedScopes: List<String> = emptyList(),
    val connectionMethod: String,
    val setupKind: String = "other",
    val authProvider: String,
    val configurable: Boolean,
    val enabled: Boolean,
    val connectionRequirement: String = "account",
    val iconKey: String? = null,
    val iconUrl: String? = null,
    val capabilityNotes: List<String> = emptyList(),
    val categories: List<String> = emptyList(),
    val popularRank: Int? = null,
)
