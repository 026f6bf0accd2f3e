/*
 * Starts an update executable as a child process with extra environment variables.
 */
package space.pritezo.desktop

import java.nio.file.Path

private const val DESKTOP_UPDATE_ACK_PATH_ENV = "VXBE_UPDATE_ACK_PATH"

private const val DESKTOP_UPDATE_ACK_TOKEN_ENV = "VXBE_UPDATE_ACK_TOKEN"

private const val DESKTOP_UPDATE_PREVIOUS_EXECUTABLE_ENV = "VXBE_UPDATE_PREVIOUS_EXECUTABLE"

internal const val DESKTOP_UPDATE_HANDOFF_TIMEOUT_SECONDS = 60L

internal const val DESKTOP_UPDATE_HANDOFF_POLL_MILLIS = 100L

/**
 * The child runs in the executable's own directory, and the given entries override inherited
 * variables of the same name.
 */
internal fun startDesktopUpdateProcess(
    executable: Path,
    environment: Map<String, String>,
): Process = ProcessBuilder(executable.toString())
    .directory(executable.parent.toFile())
    .also { builder ->
        builder.environment().putAll(environment)
    }.start()
