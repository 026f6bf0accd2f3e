package space.pritezo.desktop

import java.nio.file.Path

/**
 * Reports whether the given video file can be decoded on this machine.
 */
interface DesktopVideoDecodeCheck {
    suspend fun readiness(source: Path): DesktopVideoDecodeReadiness
}
