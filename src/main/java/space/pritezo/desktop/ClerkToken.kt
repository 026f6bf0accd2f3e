/*
 * Wraps a single jwt string as a serializable token object.
 */
package space.pritezo.desktop

import kotlinx.serialization.Serializable

@Serializable
internal data class ClerkToken(val jwt: String)
