/*
 * Serializable result request; absent fields decode as no kinds, normal urgency, null hint.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class RequestedResultDto(
    val artifactKinds: List<String> = emptyList(),
    val urgency: String = "normal",
    val formatHint: String? = null,
)
