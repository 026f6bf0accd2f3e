package space.pritezo.app.data

/**
 * Editable result artifact format this client understands.
 */
enum class EditableArtifactFormat(val wireValue: String) { DocumentBlockV1("document_block_v1") }
