/*
 * Models one image, video or audio item in a session thread, built from either a server attachment
 * reference (from) or a local upload record (fromLocal). Both factories return null unless the
 * account and session ids are non-blank and a media kind can be resolved. The derived properties
 * then drive display: aspectRatio sizes the tile, showsThroughServerDerivative chooses between
 * server-rendered and original representations, and fileExtension names saved files.
 */
package space.pritezo.app.ui.media

import space.pritezo.app.api.TaskAttachmentRefDto
import space.pritezo.app.data.VisualAttachmentUploadRecord

data class ThreadMediaAttachment(
    val attachmentId: String,
    val accountId: String,
    val sessionId: String,
    val kind: ThreadMediaKind,
    val storageFamily: ThreadMediaStorageFamily,
    val title: String,
    val mimeType: String,
    val byteSize: Long?,
    val widthPx: Int?,
    val heightPx: Int?,
    /**
     * Device-local file path of a locally prepared upload, if any.
     */
    val localContentPath: String? = null,
) {
    /**
     * Width over height, clamped to 0.56..1.9, so a 1000x4000 image gives 0.25, raised to 0.56.
     * Missing or non-positive dimensions fall back to 4:3.
     */
    val aspectRatio: Float
        get() = when {
            widthPx != null && heightPx != null && widthPx > 0 && heightPx > 0 -> {
                (widthPx.toFloat() / heightPx.toFloat()).coerceIn(0.56f, 1.9f)
            }
            else -> 4f / 3f
        }

    /**
     * True for images whose MIME type is shown through a server-generated
     * display representation.
     */
    val showsThroughServerDerivative: Boolean
        get() = kind == ThreadMediaKind.Image &&
            mimeType.substringBefore(';').trim().lowercase() in THREAD_MEDIA_DISPLAY_REPRESENTATION_MIME_TYPES

    /**
     * Only fromLocal sets localContentPath, so this is true just for derivative-shown images that
     * came from a local upload.
     */
    val awaitsServerDerivative: Boolean
        get() = showsThroughServerDerivative && localContentPath != null

    /**
     * Media not shown through a derivative use Original. Derivative images use Preview when stored
     * as VisualArtifact, and Display otherwise.
     */
    val thumbnailRepresentation: ThreadMediaRepresentation
        get() = when {
            !showsThroughServerDerivative -> ThreadMediaRepresentation.Original
            storageFamily == ThreadMediaStorageFamily.VisualArtifact -> ThreadMediaRepresentation.Preview
            else -> ThreadMediaRepresentation.Display
        }

    val expandedRepresentation: ThreadMediaRepresentation
        get() = if (showsThroughServerDerivative) ThreadMediaRepresentation.Display else ThreadMediaRepresentation.Original

    /**
     * The table matches the exact MIME string, so a value with parameters skips it. Otherwise the
     * subtype before any ';' is used: "image/png; x" gives "png", and a blank subtype gives "bin".
     */
    val fileExtension: String
        get() = when (mimeType) {
            "video/mp4" -> "mp4"
            "video/webm" -> "webm"
            "video/quicktime" -> "mov"
            "audio/mpeg" -> "mp3"
            else -> mimeType.substringAfter('/').substringBefore(';').ifBlank { "bin" }
        }

    companion object {
        fun from(
            ref: TaskAttachmentRefDto,
            accountId: String,
            sessionId: String,
        ): ThreadMediaAttachment? {
            if (accountId.isBlank() || sessionId.isBlank()) return null
            // Trimmed and lowercased, or empty when null. Unlike fromLocal, parameters after ';'
            // are kept.
            val normalizedMimeType = ref.mimeType?.trim()?.lowercase().orEmpty()
            // Checks run in the order video, image, audio, each by kind string or MIME prefix. A
            // video MIME therefore wins even when ref.kind is "image", and anything else yields
            // null.
            val kind = when {
                ref.kind == "video" || normalizedMimeType.startsWith("video/") -> ThreadMediaKind.Video
                ref.kind == "image" || normalizedMimeType.startsWith("image/") -> ThreadMediaKind.Image
                ref.kind == "audio" || normalizedMimeType.startsWith("audio/") -> ThreadMediaKind.Audio
                else -> return null
            }
            return ThreadMediaAttachment(
                attachmentId = ref.attachmentId,
                accountId = accountId,
                sessionId = sessionId,
                kind = kind,
                storageFamily = storageFamilyForAttachmentKind(ref.kind),
                title = ref.title.ifBlank { kind.defaultTitle },
                mimeType = normalizedMimeType.ifBlank { kind.defaultMimeType },
                byteSize = ref.byteSize,
                widthPx = ref.widthPx,
                heightPx = ref.heightPx,
            )
        }

        /**
         * Builds a media reference from a local upload record. Requires a
         * non-blank account and session id; only images and videos qualify.
         */
        fun fromLocal(
            record: VisualAttachmentUploadRecord,
            accountId: String?,
            sessionId: String?,
        ): ThreadMediaAttachment? {
            val exactAccountId = accountId?.takeIf(String::isNotBlank) ?: return null
            val exactSessionId = sessionId?.takeIf(String::isNotBlank) ?: return null
            // Parameters are stripped only for kind detection. The constructor stores the raw
            // record.mimeType.
            val normalizedMimeType = record.mimeType.substringBefore(';').trim().lowercase()
            // Audio and other kinds are rejected here, unlike in from.
            val kind = when {
                record.attachmentKind == "video" || normalizedMimeType.startsWith("video/") -> ThreadMediaKind.Video
                record.attachmentKind == "image" || normalizedMimeType.startsWith("image/") -> ThreadMediaKind.Image
                else -> return null
            }
            return ThreadMediaAttachment(
                attachmentId = record.localUploadId,
                accountId = exactAccountId,
                sessionId = exactSessionId,
                kind = kind,
                storageFamily = storageFamilyForAttachmentKind(record.attachmentKind),
                title = record.title?.takeIf { it.isNotBlank() }
                    ?: record.displayName?.takeIf { it.isNotBlank() }
                    ?: if (kind == ThreadMediaKind.Video) "Video" else "Image",
                mimeType = record.mimeType,
                byteSize = record.byteSize,
                widthPx = record.widthPx,
                heightPx = record.heightPx,
                localContentPath = record.preparedFilePath,
            )
        }
    }
}
