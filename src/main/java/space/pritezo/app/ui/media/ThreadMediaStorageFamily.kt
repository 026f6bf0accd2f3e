package space.pritezo.app.ui.media

/**
 * Storage and grouping family for thread media records.
 */
enum class ThreadMediaStorageFamily {
    /**
     * A visual artifact such as an image or video.
     */
    VisualArtifact,
    /**
     * A non-visual session attachment such as audio or generic files.
     */
    SessionAttachment
}
