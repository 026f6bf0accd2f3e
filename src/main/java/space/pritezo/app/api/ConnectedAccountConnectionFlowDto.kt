/*
 * Carries one connection flow as a kotlinx-serializable record.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

/**
 * Scopes default to empty and connectedAccountId to null, while status and timestamps stay
 * unchecked strings.
 */
@Serializable
data class ConnectedAccountConnectionFlowDto(
    val flowId: String,
    val accountId: String,
    val providerKey: String,
    val requestedScopes: List<String> = emptyList(),
    val status: String,
    val expiresAt: String,
    val createdAt: String,
    val authProvider: String,
    val connectedAccountId: String? = null,
)
