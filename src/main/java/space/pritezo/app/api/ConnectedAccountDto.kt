/*
 * Holds one connected account record for kotlinx serialization, with status, kind and timestamps
 * kept as plain strings.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * When input omits them, grantedScopes decodes as an empty list, and updatedAt and lastUsedAt as
 * null; all other fields are required.
 */
@Serializable
data class ConnectedAccountDto(
    val connectedAccountId: String,
    val accountId: String,
    val label: String,
    val serviceKey: String,
    val kind: String,
    val status: String,
    val grantedScopes: List<String> = emptyList(),
    val capabilityEnabled: Boolean,
    val createdAt: String,
    val updatedAt: String? = null,
    val lastUsedAt: String? = null
)
