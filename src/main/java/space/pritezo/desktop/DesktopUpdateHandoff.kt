/*
 * Coordinates the handoff between a process started for an update and the instance it replaces,
 * using three environment variables: an acknowledgment path, a token and an optional previous
 * executable. request parses these into a DesktopUpdateHandoffRequest, or returns null when the
 * path or token is missing or blank or a path cannot be parsed. Each public method starts from
 * that request. acknowledgedPreviousExecutable and signalReady act only when the acknowledgment
 * file sits directly in installRoot's staging directory. awaitPredecessorExit waits on the parent
 * process only if it runs the previous executable.
 */
package space.pritezo.desktop

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeoutOrNull

internal object DesktopUpdateHandoff {
    fun request(environment: Map<String, String> = System.getenv()): DesktopUpdateHandoffRequest? {
        val path = environment["VXBE_UPDATE_ACK_PATH"]?.takeIf(String::isNotBlank) ?: return null
        val token = environment["VXBE_UPDATE_ACK_TOKEN"]?.takeIf(String::isNotBlank) ?: return null
        // A previous executable that cannot be parsed as a path is dropped instead of failing the
        // whole request.
        val previousExecutable = environment["VXBE_UPDATE_PREVIOUS_EXECUTABLE"]
            ?.takeIf(String::isNotBlank)
            ?.let { runCatching { Path.of(it) }.getOrNull() }
        return runCatching { DesktopUpdateHandoffRequest(Path.of(path), token, previousExecutable) }.getOrNull()
    }

    fun acknowledgedPreviousExecutable(
        installRoot: Path,
        environment: Map<String, String> = System.getenv(),
    ): Path? {
        val request = request(environment) ?: return null
        val previousExecutable = request.previousExecutable ?: return null
        return if (acknowledgmentBelongsToInstall(request, installRoot)) previousExecutable else null
    }

    suspend fun awaitPredecessorExit(
        environment: Map<String, String> = System.getenv(),
        parent: ProcessHandle? = ProcessHandle.current().parent().orElse(null),
        timeoutMillis: Long = TimeUnit.SECONDS.toMillis(60),
    ): DesktopUpdatePredecessorWait {
        val request = request(environment) ?: return DesktopUpdatePredecessorWait.NotRequested
        val previousExecutable = request.previousExecutable
        // Without a known parent or previous executable there is nothing to identify, so no wait
        // happens.
        if (parent == null || previousExecutable == null) {
            return DesktopUpdatePredecessorWait.NotIdentified
        }
        // A parent that has already exited counts as Exited before its command is ever compared.
        if (!parent.isAlive) {
            return DesktopUpdatePredecessorWait.Exited
        }
        if (!parent.runsExecutable(previousExecutable)) {
            return DesktopUpdatePredecessorWait.NotIdentified
        }
        // withTimeoutOrNull yields null on timeout, and the == true comparison turns that into
        // false, so with the default 60000 ms the result becomes TimedOut.
        val exited = withTimeoutOrNull(timeoutMillis) {
            parent.onExit().await()
            true
        } == true
        return if (exited) {
            DesktopUpdatePredecessorWait.Exited
        } else {
            DesktopUpdatePredecessorWait.TimedOut
        }
    }

    private fun ProcessHandle.runsExecutable(executable: Path): Boolean {
        // The operating system may not report the parent's command, and then the parent is not
        // treated as the predecessor.
        val command = info().command().orElse(null) ?: return false
        return runCatching { Path.of(command).sameWindowsPath(executable) }.getOrDefault(false)
    }

    fun signalReady(
        installRoot: Path,
        environment: Map<String, String> = System.getenv(),
    ): Boolean {
        // With no handoff requested there is nothing to acknowledge, so this counts as success.
        val request = request(environment) ?: return true
        if (!acknowledgmentBelongsToInstall(request, installRoot)) return false
        val acknowledgmentPath = request.acknowledgmentPath.toAbsolutePath().normalize()
        // The token goes first into a sibling file, for example ack.txt.tmp for ack.txt, and
        // desktopReplaceFile then moves it over the target.
        val temporary = acknowledgmentPath.resolveSibling("${acknowledgmentPath.fileName}.tmp")
        return runCatching {
            Files.createDirectories(acknowledgmentPath.parent)
            Files.writeString(temporary, request.token, StandardCharsets.UTF_8)
            desktopReplaceFile(temporary, acknowledgmentPath)
            true
        }.getOrElse {
            runCatching { Files.deleteIfExists(temporary) }
            false
        }
    }

    // The acknowledgment file must sit directly in this install's staging directory.
    private fun acknowledgmentBelongsToInstall(
        request: DesktopUpdateHandoffRequest,
        installRoot: Path,
    ): Boolean {
        // Both paths are made absolute and normalized, so root/staging/../staging/ack has the
        // parent root/staging and matches.
        val stagingRoot = installRoot.resolve("staging").toAbsolutePath().normalize()
        val parent = request.acknowledgmentPath.toAbsolutePath().normalize().parent ?: return false
        return parent.sameWindowsPath(stagingRoot)
    }
}
