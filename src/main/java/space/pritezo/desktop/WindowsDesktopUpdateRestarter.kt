/*
 * Launches a new executable and waits for it to confirm it has started. The child gets an
 * acknowledgment file path and a random token through its environment. The method then polls until
 * the child writes that exact token into the file, the child exits, or the timeout passes. It
 * succeeds only if the token matched and the child is still running; otherwise a live child is
 * destroyed. The acknowledgment file lives in a staging directory two levels above the executable
 * and is deleted on every exit path.
 */
package space.pritezo.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.delay

internal class WindowsDesktopUpdateRestarter(
    private val processStarter: (Path, Map<String, String>) -> Process = { executable, environment ->
        startDesktopUpdateProcess(executable, environment)
    },
    private val timeoutNanos: Long = TimeUnit.SECONDS.toNanos(DESKTOP_UPDATE_HANDOFF_TIMEOUT_SECONDS),
) {
    suspend fun launchAndAwaitReady(
        executable: Path,
        previousExecutable: Path? = null,
    ): Boolean {
        var child: Process? = null
        var acknowledgmentPath: Path? = null
        try {
            // The executable must sit two levels below the install directory, as in
            // install/app/x.exe, which puts staging at install/staging; otherwise it returns false
            // without launching anything.
            val applicationDirectory = executable.parent ?: return false
            val installDirectory = applicationDirectory.parent ?: return false
            val stagingDirectory = installDirectory.resolve("staging").also(Files::createDirectories)
            // A fresh token per launch stops a leftover file from an earlier handoff from counting
            // as this one's acknowledgment.
            val token = UUID.randomUUID().toString()
            val acknowledgment = stagingDirectory.resolve("handoff-$token.ready")
            acknowledgmentPath = acknowledgment
            Files.deleteIfExists(acknowledgment)
            val environment = buildMap {
                put("VXBE_UPDATE_ACK_PATH", acknowledgment.toString())
                put("VXBE_UPDATE_ACK_TOKEN", token)
                previousExecutable?.let {
                    put("VXBE_UPDATE_PREVIOUS_EXECUTABLE", it.toString())
                }
            }
            val handoffChild = processStarter(executable, environment)
            child = handoffChild
            val deadlineNanos = System.nanoTime() + timeoutNanos
            var received = false
            // Poll until the new process writes the token into the acknowledgment file.
            while (handoffChild.isAlive && System.nanoTime() < deadlineNanos) {
                received = Files.exists(acknowledgment) &&
                    Files.readString(acknowledgment) == token
                if (received) break
                delay(DESKTOP_UPDATE_HANDOFF_POLL_MILLIS)
            }
            // One last check catches a token written just before the deadline passed or just
            // before the child exited.
            if (!received) {
                received = Files.exists(acknowledgment) &&
                    Files.readString(acknowledgment) == token
            }
            // A child that acknowledged and then exited still counts as a failed handoff.
            val committed = received && handoffChild.isAlive
            if (!committed && handoffChild.isAlive) {
                handoffChild.destroy()
            }
            return committed
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            child?.takeIf(Process::isAlive)?.destroy()
            return false
        } finally {
            acknowledgmentPath?.let { path ->
                runCatching { Files.deleteIfExists(path) }
            }
        }
    }
}
