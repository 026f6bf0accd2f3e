package space.pritezo.app.ui.media

/**
 * Media representation fetched from the server.
 */
enum class ThreadMediaRepresentation {
    /**
     * Original uploaded bytes.
     */
    Original,
    /**
     * Server-generated preview bytes.
     */
    Preview,
    /**
     * Server-generated display bytes.
     */
    Display,
    /**
     * Server-generated playback bytes.
     */
    Playback
}
