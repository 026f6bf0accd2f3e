/*
 * Serializable record holding only a display name and a context version, with no revision.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class BuddyIdentityCoreSnapshotDto(
    val displayName: String,
    val contextVersion: String,
)
