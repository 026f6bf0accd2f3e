/*
 * Contract for a suspending video shrink that takes a source, a byte limit and a destination path,
 * and reports a typed outcome.
 */
package space.pritezo.desktop

import java.nio.file.Path

interface DesktopVideoShrinker {
    suspend fun shrink(
        source: Path,
        maximumBytes: Long,
        destination: Path,
    ): DesktopVideoShrinkOutcome
}
