package space.pritezo.desktop

import java.nio.file.Path

/**
 * Reports whether the given video file can be decoded on this machine.
 */
interface DesktopVideoDecodeCheck {
    suspend fun readiness(source: Path): DesktopVideoDecodeReadiness
}

/** The decode check of this app window, provided once at the top of the application. */
internal val LocalDesktopVideoDecodeCheck =
    androidx.compose.runtime.staticCompositionLocalOf<DesktopVideoDecodeCheck?> { null }
