package space.pritezo.desktop

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

private const val FIXTURE_EXECUTABLE_NAME: String = "Vxbe.exe"

internal const val FIXTURE_DIGEST_BYTES: Int = 32

internal const val FIXTURE_CHECKOUT_DEPTH: Int = 8

private const val FIXTURE_STORE_LEVELS: Int = 30

private const val JUNCTION_CREATION_TIMEOUT_SECONDS: Long = 30

/**
 * Creates an NTFS directory junction at [link] pointing at [target], using the
 * operating system's own `mklink /J` command.
 */
fun createDesktopDirectoryJunction(
    link: Path,
    target: Path,
): Path {
    // /d skips cmd AutoRun commands. Output is discarded so a full pipe can never stall the child.
    val process =
        ProcessBuilder(
            "cmd.exe",
            "/d",
            "/c",
            "mklink",
            "/J",
            link.toString(),
            target.toString(),
        ).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
    // On timeout the child is killed so no cmd process outlives the call.
    if (!process.waitFor(JUNCTION_CREATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        process.destroyForcibly()
        throw IOException("desktop_junction_creation_timed_out")
    }
    // A zero exit alone is not taken as success; the link must also resolve to a directory.
    if (process.exitValue() == 0 && Files.isDirectory(link)) {
        return link
    }
    throw IOException("desktop_junction_creation_failed")
}

/** Environment handed to the shipped restarter: where and with which token to acknowledge readiness. */
private const val SHIPPED_RESTARTER_ACK_PATH_ENV: String = "VXBE_UPDATE_ACK_PATH"

private const val SHIPPED_RESTARTER_ACK_TOKEN_ENV: String = "VXBE_UPDATE_ACK_TOKEN"

private const val SHIPPED_RESTARTER_PREVIOUS_EXECUTABLE_ENV: String = "VXBE_UPDATE_PREVIOUS_EXECUTABLE"

private const val SHIPPED_RESTARTER_TIMEOUT_SECONDS: Long = 60

private const val SHIPPED_RESTARTER_POLL_MILLIS: Long = 100

private const val HANDOFF_GATE_USAGE_EXIT_CODE: Int = 2

private const val HANDOFF_GATE_NOT_READY_EXIT_CODE: Int = 3

private const val HANDOFF_GATE_EXITED_EXIT_CODE: Int = 4

private const val HANDOFF_GATE_FIXTURE_UNAVAILABLE_EXIT_CODE: Int = 5

private const val HANDOFF_GATE_UPDATES_NOT_CONFIGURED_EXIT_CODE: Int = 6

/**
 * Stages an update handoff fixture, starts [replacement] with the restarter's
 * acknowledgment environment and reports whether the acknowledgment carrying the
 * expected token appears while the replacement is still alive, within
 * [readyTimeoutNanos]. The fixture is removed afterwards.
 */
internal fun verifyDesktopUpdateHandoffForPublication(
    configuration: DesktopConfiguration,
    scratchParent: Path,
    readyTimeoutNanos: Long = TimeUnit.SECONDS.toNanos(SHIPPED_RESTARTER_TIMEOUT_SECONDS),
    replacement: (DesktopUpdateHandoffFixture, Map<String, String>) -> Boolean = { fixture, environment ->
        startDesktopUpdateHandoffReplacement(configuration, fixture, environment)
    },
): DesktopUpdateHandoffPublicationVerdict {
    // This returns before any fixture exists, so there is nothing to remove.
    if (!configuration.updatesConfigured) {
        return DesktopUpdateHandoffPublicationVerdict.UpdatesNotConfigured
    }
    val fixture =
        try {
            DesktopUpdateHandoffFixture.create(scratchParent, configuration)
        } catch (e: IOException) {
            // Both failure kinds from fixture creation map to exit code 5.
            return DesktopUpdateHandoffPublicationVerdict.FixtureUnavailable
        } catch (e: IllegalStateException) {
            return DesktopUpdateHandoffPublicationVerdict.FixtureUnavailable
        }
    return try {
        // The install root sits two levels above the replacement executable.
        val installRoot = fixture.replacementExecutable.parent.parent
        // A fresh token per run means a leftover acknowledgment from an earlier run never matches.
        val token = UUID.randomUUID().toString()
        val acknowledgment =
            Files
                .createDirectories(installRoot.resolve("staging"))
                .resolve("handoff-$token.ready")
        val environment =
            mapOf(
                SHIPPED_RESTARTER_ACK_PATH_ENV to acknowledgment.toString(),
                SHIPPED_RESTARTER_ACK_TOKEN_ENV to token,
                SHIPPED_RESTARTER_PREVIOUS_EXECUTABLE_ENV to fixture.predecessorExecutable.toString(),
            )
        val run = DesktopHandoffReplacementRun { replacement(fixture, environment) }
        // nanoTime is monotonic, so wall-clock changes don't move the deadline. The default is 60
        // s, or 60_000_000_000 ns.
        val deadline = System.nanoTime() + readyTimeoutNanos
        // Poll the acknowledgment while the replacement is alive, until the deadline.
        var seen = false
        while (run.alive && System.nanoTime() < deadline) {
            seen = shippedRestarterSeesReady(acknowledgment, token)
            if (seen) break
            // At 100 ms per poll, the default deadline allows about 600 checks.
            Thread.sleep(SHIPPED_RESTARTER_POLL_MILLIS)
        }
        // Consult the acknowledgment once more after the loop, so a late one still counts.
        seen = seen || shippedRestarterSeesReady(acknowledgment, token)
        when {
            // Accepted needs both the acknowledgment and a live replacement at this point.
            seen && run.alive -> {
                // Give the replacement a bounded time to settle.
                run.awaitSettled(TimeUnit.SECONDS.toMillis(SHIPPED_RESTARTER_TIMEOUT_SECONDS))
                DesktopUpdateHandoffPublicationVerdict.Accepted
            }
            // Even with the acknowledgment seen, a replacement that has exited reports exit code
            // 4.
            !run.alive -> DesktopUpdateHandoffPublicationVerdict.ExitedBeforeReady
            else -> DesktopUpdateHandoffPublicationVerdict.NotReadyInTime
        }
    } finally {
        // A failed cleanup never replaces the verdict or hides an exception already thrown.
        runCatching { fixture.remove() }
    }
}

private fun shippedRestarterSeesReady(
    acknowledgment: Path,
    token: String,
): Boolean =
    try {
        // This is an exact match with no trimming. A missing or unreadable file counts as not
        // ready yet.
        Files.exists(acknowledgment) && Files.readString(acknowledgment) == token
    } catch (e: IOException) {
        false
    }

/**
 * Builds a production update manager over the fixture's executable, local
 * application data and shortcut roots, and starts it on the running-install
 * path with [environment].
 */
private fun startDesktopUpdateHandoffReplacement(
    configuration: DesktopConfiguration,
    fixture: DesktopUpdateHandoffFixture,
    environment: Map<String, String>,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
): Boolean =
    HttpClient(CIO).use { client ->
        runBlocking {
            // runBlocking returns only after coroutines started in this scope finish; the client
            // closes after that.
            val manager =
                DesktopUpdateManager(
                    configuration = configuration,
                    httpClient = client,
                    scope = this,
                    ioDispatcher = ioDispatcher,
                    currentExecutable = fixture.replacementExecutable,
                    localAppData = fixture.localAppData,
                    shortcutIntegration =
                        WindowsDesktopShortcutIntegration(
                            shortcutRoots = { fixture.shortcutRoots },
                        ),
                    restartLauncher = { _ -> false },
                    exitAfterRestart = {},
                )
            manager.startRunningInstall(environment)
        }
    }

/**
 * Verification entrypoint: takes the scratch parent directory as its single
 * argument and exits with the verdict's exit code, or with
 * [HANDOFF_GATE_USAGE_EXIT_CODE] when the arguments are wrong.
 */
fun main(args: Array<String>) {
    // Any argument count other than one exits with 2.
    if (args.size != 1) exitProcess(HANDOFF_GATE_USAGE_EXIT_CODE)
    val verdict =
        verifyDesktopUpdateHandoffForPublication(
            configuration = DesktopConfiguration.load(),
            scratchParent = Path.of(args[0]),
        )
    exitProcess(verdict.exitCode)
}
