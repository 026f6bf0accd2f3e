/*
 * Bundles a device token with client, session and device identifiers into one kotlinx-serializable
 * record.
 */
package space.pritezo.desktop

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredDesktopClerkCredential(
    val deviceToken: String,
    val clientId: String,
    val sessionId: String,
    val deviceId: String,
)
