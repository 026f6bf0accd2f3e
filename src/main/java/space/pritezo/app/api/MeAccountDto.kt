/*
 * Serializable account record where only accountId is required; absent displayName, email and
 * analyticsDistinctId decode as null.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class MeAccountDto(
    val accountId: String,
    val displayName: String? = null,
    val email: String? = null,
    val analyticsDistinctId: String? = null,
)
