/*
 * Holds an input's opaque id, label and kind as kotlinx-serializable strings.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class NeedsYouTypedInputDto(
    val opaqueInputId: String,
    val label: String,
    val inputKind: String,
)
