/*
 * Writes a launcher record file only when the current process runs from the packaged executable,
 * matched by file name ignoring case. Every failure is swallowed.
 */
package space.pritezo.desktop

import java.nio.file.Files
import java.nio.file.Path

internal object DesktopPackagedLauncherRecord {
    private const val PACKAGED_EXECUTABLE_NAME = "Vxbe.exe"

    fun recordIfPackaged(launcherRecordFile: Path) {
        // If the OS reports no command for this process, nothing is recorded.
        val command = ProcessHandle.current().info().command().orElse(null) ?: return
        val executableName = runCatching { Path.of(command).fileName?.toString() }
            .getOrNull()
            .orEmpty()
        if (!executableName.equals(PACKAGED_EXECUTABLE_NAME, ignoreCase = true)) return

        runCatching {
            launcherRecordFile.parent?.let(Files::createDirectories)
            Files.write(launcherRecordFile, desktopPackagedLauncherRecordBytes(command))
        }
    }
}
