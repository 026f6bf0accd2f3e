/*
 * Serializable update response whose optional revision, when given, is checked against the
 * document during construction.
 */
package space.pritezo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateHumanCoreResponseDto(
    val humanCore: HumanCoreDocumentDto?,
    val revision: Long? = null,
) {
    init {
        // A null revision skips this check entirely.
        revision?.let { requireHumanCoreRevision(humanCore, it) }
    }

    val revisionForWrite: String
        get() = humanCoreRevisionForWrite(humanCore, revision)
}
