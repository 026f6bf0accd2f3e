package space.pritezo.app.ui.model

import space.pritezo.app.api.AccountFileContent
import space.pritezo.app.api.AccountFileMetadata
import space.pritezo.app.data.AccountFileModel
import space.pritezo.app.ui.state.toByteSizeLabel
import space.pritezo.app.ui.state.toShortLabel

/**
 * Editable artifacts show a fixed "Markdown export" label here instead of their byte size.
 */
fun AccountFileModel.toSavedItem(): SavedItem =
    SavedItem(
        title = title,
        detail = accountFileKindLabel(source = source, mimeType = mimeType),
        meta = if (source == "editable_artifact") "Markdown export" else byteSize.toByteSizeLabel(),
        id = fileReference,
    )

/**
 * Null parts are dropped before joining with " · ": size is left out for editable artifacts, and a
 * null or blank updatedAt is skipped.
 */
fun AccountFileModel.detailLabel(): String =
    listOfNotNull(
        accountFileKindLabel(source = source, mimeType = mimeType),
        byteSize.takeUnless { source == EDITABLE_ARTIFACT_SOURCE }?.toByteSizeLabel(),
        updatedAt?.takeIf(String::isNotBlank)?.toShortLabel(),
    ).joinToString(" · ")

/**
 * Size comes from the length of the loaded bytes.
 */
fun AccountFileContent.previewItem(item: SavedItem): SavedItem =
    AccountFileMetadata(title = title, mimeType = mimeType, byteSize = bytes.size).previewItem(item)

/**
 * Only title and meta are replaced; id and detail stay from item.
 */
fun AccountFileMetadata.previewItem(item: SavedItem): SavedItem =
    item.copy(
        title = title,
        meta = byteSize.toByteSizeLabel(),
    )

private const val EDITABLE_ARTIFACT_SOURCE = "editable_artifact"

/**
 * Order matters: editable artifacts win over MIME type, and media types win over attachment
 * sources.
 */
private fun accountFileKindLabel(source: String, mimeType: String): String =
    when {
        source == EDITABLE_ARTIFACT_SOURCE -> "Document"
        mimeType.startsWith("image/") -> "Image"
        mimeType.startsWith("video/") -> "Video"
        mimeType.startsWith("audio/") -> "Audio"
        // Parameters are ignored, so "application/pdf; x=y" still gives "PDF".
        mimeType.substringBefore(';') == "application/pdf" -> "PDF"
        source == "email_attachment" -> "Email attachment"
        source == "session_attachment" -> "Attachment"
        else -> "File"
    }
