/*
 * Decides how attachments are classified and limited before upload, and turns backend attachment
 * DTOs into task attachment references. MIME types and file names are trimmed and lowercased with
 * Locale.ROOT before any table lookup, so matching ignores case and surrounding spaces. File names
 * resolve to MIME types through the extension tables, and MIME types resolve to a kind label or to
 * size limits. Unknown types fall back to a grammar check that requires a registered top-level
 * type. The last functions decide which persisted visual upload states may be replayed or
 * cancelled.
 */
package space.pritezo.app.data

import java.util.Locale

import space.pritezo.app.api.SessionAttachmentDto
import space.pritezo.app.api.TaskAttachmentRefDto
import space.pritezo.app.api.VisualArtifactDto

/**
 * 8 MiB, which is 8,388,608 bytes. It is also the cutoff preparedVideoLane uses to choose between
 * the visual and session-file lanes.
 */
internal const val PREPARED_VISUAL_UPLOAD_MAX_BYTES = 8L * 1024 * 1024
internal const val PREPARED_SESSION_ATTACHMENT_UPLOAD_MAX_BYTES = 25L * 1024 * 1024
/**
 * Picked by preparedSessionAttachmentUploadMaxBytesForMimeType for any video/ type; every other
 * type gets the 25 MiB limit.
 */
internal const val PREPARED_SESSION_ATTACHMENT_VIDEO_UPLOAD_MAX_BYTES = 95L * 1024 * 1024
internal const val VISUAL_PREPROCESS_SOURCE_MAX_BYTES = 50L * 1024 * 1024
internal const val PREPARED_VISUAL_UPLOAD_MAX_LONG_EDGE_PX = 2560
/**
 * A record without a backend id stays replayable only while attemptCount is below this value, so
 * counts 0 through 4 qualify.
 */
internal const val VISUAL_ATTACHMENT_UPLOAD_MAX_ATTEMPTS = 5
private const val IMAGE_ATTACHMENT_KIND = "image"
private const val VIDEO_ATTACHMENT_KIND = "video"
private const val AUDIO_ATTACHMENT_KIND = "audio"
private const val DATA_ATTACHMENT_KIND = "data"
private const val PLAIN_TEXT_MIME_TYPE = "text/plain"
private const val JAVASCRIPT_MIME_TYPE = "text/javascript"
private const val HTML_MIME_TYPE = "text/html"
private const val GENERIC_BINARY_MIME_TYPE = "application/octet-stream"
private const val SESSION_ATTACHMENT_MIME_TYPE_MIN_LENGTH = 3
private const val SESSION_ATTACHMENT_MIME_TYPE_MAX_LENGTH = 255
private const val RESTRICTED_MEDIA_TYPE_NAME_MAX_LENGTH = 127

/**
 * Insertion order is kept, so visualVideoExtensionForMimeType returns the first extension listed
 * for a MIME type.
 */
internal val visualVideoMimeTypesByExtension = linkedMapOf(
    "mp4" to "video/mp4",
    "webm" to "video/webm",
    "mov" to "video/quicktime"
)

/**
 * Holds just the MIME values, for fast membership checks in isSupportedVisualVideoMimeType.
 */
internal val supportedVisualVideoMimeTypes = visualVideoMimeTypesByExtension.values.toSet()

/**
 * Keys are lowercase extensions without the dot. Because lookup takes the text after the last dot,
 * the key "gitignore" also matches the file name ".gitignore".
 */
internal val sessionAttachmentMimeTypesByExtension = linkedMapOf(
    "pdf" to "application/pdf",
    "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
    "odt" to "application/vnd.oasis.opendocument.text",
    "ods" to "application/vnd.oasis.opendocument.spreadsheet",
    "odp" to "application/vnd.oasis.opendocument.presentation",
    "rtf" to "application/rtf",
    "txt" to PLAIN_TEXT_MIME_TYPE,
    "md" to "text/markdown",
    "csv" to "text/csv",
    "json" to "application/json",
    "ts" to PLAIN_TEXT_MIME_TYPE,
    "tsx" to PLAIN_TEXT_MIME_TYPE,
    "js" to JAVASCRIPT_MIME_TYPE,
    "jsx" to PLAIN_TEXT_MIME_TYPE,
    "mjs" to JAVASCRIPT_MIME_TYPE,
    "cjs" to JAVASCRIPT_MIME_TYPE,
    "py" to PLAIN_TEXT_MIME_TYPE,
    "kt" to PLAIN_TEXT_MIME_TYPE,
    "kts" to PLAIN_TEXT_MIME_TYPE,
    "java" to PLAIN_TEXT_MIME_TYPE,
    "go" to PLAIN_TEXT_MIME_TYPE,
    "rs" to PLAIN_TEXT_MIME_TYPE,
    "c" to PLAIN_TEXT_MIME_TYPE,
    "h" to PLAIN_TEXT_MIME_TYPE,
    "cc" to PLAIN_TEXT_MIME_TYPE,
    "cpp" to PLAIN_TEXT_MIME_TYPE,
    "hpp" to PLAIN_TEXT_MIME_TYPE,
    "cs" to PLAIN_TEXT_MIME_TYPE,
    "rb" to PLAIN_TEXT_MIME_TYPE,
    "php" to PLAIN_TEXT_MIME_TYPE,
    "swift" to PLAIN_TEXT_MIME_TYPE,
    "sh" to PLAIN_TEXT_MIME_TYPE,
    "bash" to PLAIN_TEXT_MIME_TYPE,
    "zsh" to PLAIN_TEXT_MIME_TYPE,
    "ps1" to PLAIN_TEXT_MIME_TYPE,
    "bat" to PLAIN_TEXT_MIME_TYPE,
    "cmd" to PLAIN_TEXT_MIME_TYPE,
    "sql" to PLAIN_TEXT_MIME_TYPE,
    "css" to "text/css",
    "scss" to PLAIN_TEXT_MIME_TYPE,
    "less" to PLAIN_TEXT_MIME_TYPE,
    "html" to HTML_MIME_TYPE,
    "htm" to HTML_MIME_TYPE,
    "xml" to "text/xml",
    "yaml" to PLAIN_TEXT_MIME_TYPE,
    "yml" to PLAIN_TEXT_MIME_TYPE,
    "toml" to PLAIN_TEXT_MIME_TYPE,
    "ini" to PLAIN_TEXT_MIME_TYPE,
    "cfg" to PLAIN_TEXT_MIME_TYPE,
    "conf" to PLAIN_TEXT_MIME_TYPE,
    "properties" to PLAIN_TEXT_MIME_TYPE,
    "gradle" to PLAIN_TEXT_MIME_TYPE,
    "env" to PLAIN_TEXT_MIME_TYPE,
    "log" to PLAIN_TEXT_MIME_TYPE,
    "diff" to PLAIN_TEXT_MIME_TYPE,
    "patch" to PLAIN_TEXT_MIME_TYPE,
    "gitignore" to PLAIN_TEXT_MIME_TYPE,
    "dockerignore" to PLAIN_TEXT_MIME_TYPE,
    "editorconfig" to PLAIN_TEXT_MIME_TYPE,
    "npmrc" to PLAIN_TEXT_MIME_TYPE,
    "mp3" to "audio/mpeg",
    "wav" to "audio/wav",
    "ogg" to "audio/ogg",
    "m4a" to "audio/mp4"
)

/**
 * Top-level types accepted by isStorableSessionAttachmentMimeType; a type such as "x-foo/bar" is
 * rejected here.
 */
private val registeredFileMediaTypePrefixes = setOf(
    "application",
    "audio",
    "font",
    "haptics",
    IMAGE_ATTACHMENT_KIND,
    "message",
    "model",
    "multipart",
    "text",
    VIDEO_ATTACHMENT_KIND
)

/**
 * Parameters are not stripped here, so "video/mp4; codecs=avc1" returns false, while " VIDEO/MP4 "
 * returns true.
 */
internal fun isSupportedVisualVideoMimeType(mimeType: String): Boolean =
    supportedVisualVideoMimeTypes.contains(mimeType.trim().lowercase(Locale.ROOT))

/**
 * Example: " video/QuickTime " normalizes to "video/quicktime" and yields "mov"; any type not in
 * the table yields null.
 */
internal fun visualVideoExtensionForMimeType(mimeType: String): String? {
    val normalizedMimeType = mimeType.trim().lowercase(Locale.ROOT)
    return visualVideoMimeTypesByExtension.entries
        .firstOrNull { (_, candidateMimeType) -> candidateMimeType == normalizedMimeType }
        ?.key
}

/**
 * Drops everything after ';' first, so "video/mp4; codecs=avc1" counts, and so does any video/
 * subtype, not only the three in the table.
 */
internal fun sessionAttachmentMimeTypeIsVideo(mimeType: String): Boolean =
    mimeType.substringBefore(';').trim().lowercase(Locale.ROOT).startsWith("video/")

/**
 * Example: "video/webm" gives 95 MiB and "application/pdf" gives 25 MiB.
 */
internal fun preparedSessionAttachmentUploadMaxBytesForMimeType(mimeType: String): Long =
    if (sessionAttachmentMimeTypeIsVideo(mimeType)) {
        PREPARED_SESSION_ATTACHMENT_VIDEO_UPLOAD_MAX_BYTES
    } else {
        PREPARED_SESSION_ATTACHMENT_UPLOAD_MAX_BYTES
    }

// Small videos go through the visual upload path, larger ones are sent as session files.
internal fun preparedVideoLane(byteSize: Long): PreparedVideoLane =
    if (byteSize <= PREPARED_VISUAL_UPLOAD_MAX_BYTES) PreparedVideoLane.Visual else PreparedVideoLane.SessionFile

/**
 * The prefix test is case-sensitive and unnormalized, so every type that does not start with
 * "video/" is labeled image. Width and height are passed through unchanged.
 */
internal fun VisualArtifactDto.toTaskAttachmentRef(): TaskAttachmentRefDto =
    TaskAttachmentRefDto(
        visualArtifactId,
        kind = if (mimeType.startsWith("video/")) VIDEO_ATTACHMENT_KIND else IMAGE_ATTACHMENT_KIND,
        title = title,
        byteSize = byteSize,
        mimeType = mimeType,
        widthPx = widthPx,
        heightPx = heightPx
    )

/**
 * Kind is copied from the DTO as is, and no pixel dimensions are set.
 */
internal fun SessionAttachmentDto.toTaskAttachmentRef(): TaskAttachmentRefDto =
    TaskAttachmentRefDto(
        sessionAttachmentId,
        kind = kind,
        title = title,
        byteSize = byteSize,
        mimeType = mimeType
    )

/**
 * Example: "Notes.TXT" gives extension "txt" and "text/plain". A name with no dot gives an empty
 * extension, which is not a key, so the result is null.
 */
internal fun sessionAttachmentMimeTypeForFileName(fileName: String): String? {
    val normalizedFileName = fileName.trim().lowercase(Locale.ROOT)
    // Needed for names such as ".env.local", whose text after the last dot is "local" and would
    // not match the table.
    if (normalizedFileName == ".env" || normalizedFileName.startsWith(".env.")) return PLAIN_TEXT_MIME_TYPE
    return sessionAttachmentMimeTypesByExtension[normalizedFileName.substringAfterLast('.', "")]
}

/**
 * Known types map to fixed kinds, for example xlsx and csv to "spreadsheet" and json to "data".
 * Parameters are not stripped, so "text/plain; charset=utf-8" falls to the else branch, where the
 * space and ';' fail the name check and the result is null.
 */
internal fun sessionAttachmentKindForMimeType(mimeType: String): String? =
    when (mimeType.trim().lowercase(Locale.ROOT)) {
        "application/pdf" -> "pdf"
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/vnd.oasis.opendocument.text",
        "application/vnd.oasis.opendocument.presentation",
        "application/rtf" -> "document"
        "text/plain", "text/markdown" -> "document"
        "text/javascript", "text/html", "text/css", "text/xml" -> "document"
        "application/json" -> "data"
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.oasis.opendocument.spreadsheet",
        "text/csv" -> "spreadsheet"
        "audio/mpeg", "audio/wav", "audio/ogg", "audio/mp4" -> "audio"
        else -> mimeType.trim().lowercase(Locale.ROOT).sessionAttachmentKindForStorableMimeType()
    }

/**
 * Assumes the receiver is already normalized. Example: "audio/flac" gives "audio", "image/png"
 * gives "data", and "foo/bar" gives null.
 */
private fun String.sessionAttachmentKindForStorableMimeType(): String? =
    if (!isStorableSessionAttachmentMimeType(this)) {
        null
    } else if (startsWith("audio/")) {
        "audio"
    } else {
        "data"
    }

/**
 * Needs a length of 3 to 255, where "a/b" is the shortest valid value, and a '/' that is neither
 * first nor last. A second '/' inside the subtype fails the character check.
 */
internal fun isStorableSessionAttachmentMimeType(mimeType: String): Boolean {
    val normalizedMimeType = mimeType.trim().lowercase(Locale.ROOT)
    if (normalizedMimeType.length !in SESSION_ATTACHMENT_MIME_TYPE_MIN_LENGTH..SESSION_ATTACHMENT_MIME_TYPE_MAX_LENGTH) {
        return false
    }
    val separatorIndex = normalizedMimeType.indexOf('/')
    // Rejects "/plain", which has the separator at index 0, and "text/", which has it at the last
    // index, as well as any value with no '/', where indexOf gives -1.
    if (separatorIndex <= 0 || separatorIndex == normalizedMimeType.lastIndex) {
        return false
    }
    val textType = normalizedMimeType.substring(0, separatorIndex)
    if (textType !in registeredFileMediaTypePrefixes) {
        return false
    }
    val textSubtype = normalizedMimeType.substring(separatorIndex + 1)
    // Both halves must start with an ASCII letter or digit, be at most 127 characters long, and
    // use only letters, digits or the listed punctuation.
    return textType.isRestrictedMediaTypeName() && textSubtype.isRestrictedMediaTypeName()
}

/**
 * Delegates entirely to the storable check, so the two always agree.
 */
internal fun isSupportedSessionAttachmentMimeType(mimeType: String): Boolean =
    isStorableSessionAttachmentMimeType(mimeType)

/**
 * Example: "Text/Plain; charset=UTF-8" becomes "text/plain". A null or invalid input such as "foo"
 * becomes "application/octet-stream".
 */
internal fun normalizedSessionAttachmentMimeTypeOrBinary(mimeType: String?): String =
    mimeType
        ?.substringBefore(';')
        ?.trim()
        ?.lowercase(Locale.ROOT)
        ?.takeIf(::isStorableSessionAttachmentMimeType)
        ?: GENERIC_BINARY_MIME_TYPE

private fun String.isRestrictedMediaTypeName(): Boolean =
    length in 1..RESTRICTED_MEDIA_TYPE_NAME_MAX_LENGTH &&
        this[0].isASCIILetterOrDigit() &&
        all { character ->
            character.isASCIILetterOrDigit() || character in "!#\$&^_.+-"
        }

/**
 * ASCII-only on purpose; Char.isLetterOrDigit would also accept non-ASCII letters.
 */
private fun Char.isASCIILetterOrDigit(): Boolean =
    this in 'A'..'Z' || this in 'a'..'z' || this in '0'..'9'

/**
 * Covers every listed in-flight and cleanup state. Canceled and Failed are absent, so terminal
 * records are never replayed.
 */
internal fun VisualAttachmentUploadState.isReplayableVisualUploadState(): Boolean =
    this == VisualAttachmentUploadState.ReadyToUpload ||
        this == VisualAttachmentUploadState.Uploading ||
        this == VisualAttachmentUploadState.RetryWaiting ||
        this == VisualAttachmentUploadState.Uploaded ||
        this == VisualAttachmentUploadState.MessagePending ||
        this == VisualAttachmentUploadState.MessageSubmitting ||
        this == VisualAttachmentUploadState.AcceptedLocalCleanupPending ||
        this == VisualAttachmentUploadState.CleanupPending ||
        this == VisualAttachmentUploadState.CancelRequested

/**
 * Cleanup and cancel states replay regardless of attempts. Other states need either a backend id
 * or attempts left. Example: RetryWaiting with attemptCount 5 and no backend id returns false.
 */
internal fun VisualAttachmentUploadRecord.isReplayableVisualUploadRecord(): Boolean {
    if (!state.isReplayableVisualUploadState()) return false
    if (state == VisualAttachmentUploadState.AcceptedLocalCleanupPending) return true
    if (state == VisualAttachmentUploadState.CleanupPending) return true
    if (state == VisualAttachmentUploadState.CancelRequested) return true
    return backendAttachmentId != null || attemptCount < VISUAL_ATTACHMENT_UPLOAD_MAX_ATTEMPTS
}

internal fun VisualAttachmentUploadState.isTerminalOrCancelRequestedVisualUploadState(): Boolean =
    this == VisualAttachmentUploadState.AcceptedLocalCleanupPending ||
        this == VisualAttachmentUploadState.Canceled ||
        this == VisualAttachmentUploadState.Failed ||
        this == VisualAttachmentUploadState.CancelRequested

/**
 * Also blocks cancellation while MessageSubmitting, in addition to terminal and
 * already-cancel-requested states.
 */
internal fun VisualAttachmentUploadState.cannotAcceptVisualUploadCancellation(): Boolean =
    isTerminalOrCancelRequestedVisualUploadState() ||
        this == VisualAttachmentUploadState.MessageSubmitting
