package space.pritezo.desktop

/**
 * Seven days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604,800,000.
 */
internal const val DESKTOP_THREAD_MEDIA_CACHE_RETENTION_MILLIS: Long = 7 * 24 * 60 * 60 * 1000L

private const val PREVIEW_IMAGE_FILE_EXTENSION: String = "webp"
private const val DISPLAY_IMAGE_FILE_EXTENSION: String = "jpg"
private const val PLAYBACK_VIDEO_FILE_EXTENSION: String = "mp4"
private const val THREAD_MEDIA_CACHE_REQUIRES_VIDEO: String = "thread_media_cache_requires_video"
/**
 * Masking keeps each byte in 0..255, at most two hex digits.
 */
private const val HEX_BYTE_MASK: Int = 0xff
private const val HEX_RADIX: Int = 16
private const val HEX_BYTE_WIDTH: Int = 2
