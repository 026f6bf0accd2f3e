package space.pritezo.app.ui.media

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import space.pritezo.app.api.ApiError

/**
 * Attachment kind value for images.
 */
private const val IMAGE_KIND: String = "image"

/**
 * Attachment kind value for videos.
 */
private const val VIDEO_KIND: String = "video"

/** Shared poll cadence while a playback copy is preparing. */
const val THREAD_MEDIA_PLAYBACK_COPY_POLL_MILLIS: Long = 3_000L

/**
 * MIME types shown through the display representation.
 */
val THREAD_MEDIA_DISPLAY_REPRESENTATION_MIME_TYPES: Set<String> = setOf(
    "image/heic",
    "image/heif"
)

private const val DEFAULT_THREAD_MEDIA_ASPECT_RATIO: Float = 4f / 3f

private const val MIN_THREAD_MEDIA_ASPECT_RATIO: Float = 0.56f

private const val MAX_THREAD_MEDIA_ASPECT_RATIO: Float = 1.9f

/**
 * Polls [loader] until the playback copy is no longer preparing; temporary and
 * network failures keep polling, other API errors end as failed.
 */
suspend fun awaitThreadMediaPlaybackCopy(
    loader: ThreadMediaPlaybackCopyLoader,
    attachment: ThreadMediaAttachment,
    pollIntervalMillis: Long = THREAD_MEDIA_PLAYBACK_COPY_POLL_MILLIS,
    pause: suspend (Long) -> Unit = { delay(it) }
): ThreadMediaPlaybackCopyState {
    while (true) {
        val state = try {
            loader.status(attachment)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: ApiError.TemporaryFailure) {
            ThreadMediaPlaybackCopyState.Preparing
        } catch (_: ApiError.NetworkFailure) {
            ThreadMediaPlaybackCopyState.Preparing
        } catch (_: ApiError) {
            ThreadMediaPlaybackCopyState.Failed
        }
        // There is no attempt limit: the loop ends only on Ready, Failed or cancellation.
        if (state != ThreadMediaPlaybackCopyState.Preparing) {
            return state
        }
        // The wait comes after the check, so a first Ready status returns without any delay.
        pause(pollIntervalMillis)
    }
}

/**
 * Whether [fileName] has a HEIC or HEIF extension.
 */
fun isServerDerivativeImageFileName(fileName: String): Boolean {
    val originalExtensions = setOf("heic", "heif")
    // "photo.HEIC " gives "heic"; a name without a dot gives "" and returns false.
    val extension = fileName.trim().substringAfterLast('.', "").lowercase()
    return extension in originalExtensions
}

/**
 * Storage family for an attachment kind string.
 */
internal fun storageFamilyForAttachmentKind(kind: String):
    ThreadMediaStorageFamily =
    when (kind) {
        // Any other kind string, including an empty one, falls back to SessionAttachment.
        IMAGE_KIND,
        VIDEO_KIND -> ThreadMediaStorageFamily.VisualArtifact
        else -> ThreadMediaStorageFamily.SessionAttachment
    }

/**
 * User-facing title for this media kind.
 */
internal val ThreadMediaKind.defaultTitle: String
    get() = when (this) {
        ThreadMediaKind.Image -> "Image"
        ThreadMediaKind.Video -> "Video"
        ThreadMediaKind.Audio -> "Voice message"
    }

/**
 * Default MIME type for this media kind.
 */
internal val ThreadMediaKind.defaultMimeType: String
    get() = when (this) {
        ThreadMediaKind.Image -> "image/jpeg"
        ThreadMediaKind.Video -> "video/mp4"
        ThreadMediaKind.Audio -> "audio/mpeg"
    }
