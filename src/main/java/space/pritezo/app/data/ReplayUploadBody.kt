/*
 * Pairs an optional upload body with a separate availability flag.
 */
package space.pritezo.app.data

import space.pritezo.app.api.VisualArtifactUploadBody

internal data class ReplayUploadBody(
    val value: VisualArtifactUploadBody?,
    val available: Boolean
)
