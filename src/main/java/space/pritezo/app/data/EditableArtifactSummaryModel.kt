/*
 * Listing entry for one editable document; title and update time may be absent.
 */
package space.pritezo.app.data

data class EditableArtifactSummaryModel(
    val artifactId: String,
    val artifactFormat: EditableArtifactFormat,
    val byteSize: Long,
    val updatedAt: String?,
    val title: String? = null,
)
