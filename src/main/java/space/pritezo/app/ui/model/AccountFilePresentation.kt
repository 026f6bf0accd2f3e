/*
 * Turns stored account file records into short display text for saved-item rows and detail lines,
 * and updates a saved item's name and size once preview content or metadata arrives. Row and
 * detail text share one kind classifier, and editable artifacts never show a byte size: rows say
 * "Markdown export" and detail lines drop the size part.
 */
package space.pritezo.app.ui.model

import space.pritezo.app.api.AccountFileContent
import space.pritezo.app.api.AccountFileMetadata
import space.pritezo.app.data.AccountFileModel
import space.pritezo.app.ui.state.toByteSizeLabel
import space.pritezo.app.ui.state.toShortLabel

fun AccountFileModel.toSavedItem(): SavedItem =
    SavedItem(
        name = title,
        kindLabel = accountFileKindLabel(source = source, mimeType = mimeType),
        sizeLabel = if (source == "editable_artifact") "Markdown export" else byteSize.toByteSizeLabel(),
        accountFileReference = fileReference,
    )

fun AccountFileModel.detailLabel(): String =
    listOfNotNull(
        accountFileKindLabel(source = source, mimeType = mimeType),
        byteSize.takeUnless { source == EDITABLE_ARTIFACT_SOURCE }?.toByteSizeLabel(),
        updatedAt?.takeIf(String::isNotBlank)?.toShortLabel(),
    ).joinToString(" · ")

/**
 * The size comes from the loaded byte array's length, so a 2048-byte body is labelled as 2048
 * bytes whatever size was stored before.
 */
fun previewItem(content: AccountFileContent, item: SavedItem): SavedItem =
    previewItem(
        AccountFileMetadata(title = content.title, mimeType = content.mimeType, byteSize = content.bytes.size.toLong()),
        item,
    )

/**
 * Only the name and size change; the kind label and file reference stay as they were on the item.
 */
fun previewItem(metadata: AccountFileMetadata, item: SavedItem): SavedItem =
    item.copy(
        name = metadata.title,
        sizeLabel = metadata.byteSize.toByteSizeLabel(),
    )

private const val EDITABLE_ARTIFACT_SOURCE = "editable_artifact"

/**
 * The order of checks decides the label: the editable source comes first, and MIME types come
 * before attachment sources, so an email attachment with an image/png type is labelled "Image".
 */
private fun accountFileKindLabel(source: String, mimeType: String): String =
    when {
        source == EDITABLE_ARTIFACT_SOURCE -> "Document"
        mimeType.startsWith("image/") -> "Image"
        mimeType.startsWith("video/") -> "Video"
        mimeType.startsWith("audio/") -> "Audio"
        // Parameters after a semicolon are dropped, so "application/pdf; name=a" still counts as
        // PDF.
        mimeType.substringBefore(';') == "application/pdf" -> "PDF"
        source == "email_attachment" -> "Email attachment"
        source == "session_attachment" -> "Attachment"
        else -> "File"
    }
