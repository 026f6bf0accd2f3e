/*
 * Serializable response with an optional human core document and revision, checked together when
 * constructed.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class GetHumanCoreResponseDto(
    val humanCore: HumanCoreDocumentDto?,
    val revision: Long? = null,
) {
    init {
        revision?.let { requireHumanCoreRevision(humanCore, it) }
    }

    /**
     * Computed on each read with no backing field, so serialization leaves it out.
     */
    val revisionForWrite: String
        get() = humanCoreRevisionForWrite(humanCore, revision)
}
