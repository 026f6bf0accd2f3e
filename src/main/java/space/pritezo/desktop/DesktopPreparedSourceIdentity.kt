/*
 * Pairs a display name with a local URI for a prepared source.
 */
package space.pritezo.desktop

internal data class DesktopPreparedSourceIdentity(
    val displayName: String,
    val localUri: String,
)
