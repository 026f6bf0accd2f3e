/*
 * Reads a shortcut's link record and retargets the shortcut at a preferred executable, given the
 * record read before.
 */
package space.pritezo.desktop

import java.nio.file.Path

internal interface DesktopShellLinkAccess {
    fun inspect(shortcut: Path): DesktopShellLinkRecord

    fun retarget(shortcut: Path, previous: DesktopShellLinkRecord, preferredExecutable: Path)
}
