package space.pritezo.desktop

import io.ktor.client.HttpClient
import io.ktor.client.plugins.onDownload
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import space.pritezo.app.api.VxbeClientJson

internal class DesktopUpdateManager(
    internal val configuration: DesktopConfiguration,
    private val httpClient: HttpClient,
    private val scope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher,
    private val currentExecutable: Path? = ProcessHandle.current().info().command().map { Path.of(it) }.orElse(null),
    private val localAppData: Path = Path.of(System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home")),
    private val shortcutIntegration: DesktopShortcutIntegration = WindowsDesktopShortcutIntegration(),
    internal val restartLauncher: suspend (Path) -> Boolean = defaultRestartLauncher(currentExecutable),
    internal val exitAfterRestart: () -> Unit,
) {
    internal val mutableState = MutableStateFlow<DesktopUpdateState>(DesktopUpdateState.Idle)
    val state: StateFlow<DesktopUpdateState> = mutableState.asStateFlow()

    private val checkMutex = Mutex()
    private var stagedExecutable: Path? = null
    internal val restartInProgress = AtomicBoolean(false)

    val enabled: Boolean
        get() = configuration.updatesConfigured

    fun startAutomaticChecks(
        initialDelayMs: Long = 15_000,
        intervalMs: Long = 6 * 60 * 60_000L,
    ) {
        if (!enabled) return
        scope.launch {
            startAutomaticChecksLoop(this@DesktopUpdateManager, initialDelayMs, intervalMs)
        }
    }

    suspend fun checkNow(): DesktopUpdateState = checkMutex.withLock {
        if (!enabled) return@withLock mutableState.value
        // A staged or in-flight restart must not be replaced by Checking or by a new check result,
        // or the staged update would be lost from the state.
        if (mutableState.value is DesktopUpdateState.ReadyToRestart || mutableState.value is DesktopUpdateState.Restarting) {
            return@withLock mutableState.value
        }
        mutableState.value = DesktopUpdateState.Checking
        val next = try {
            fetchAndStage()
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still cancels. Every other
            // failure becomes Unavailable.
            throw cause
        } catch (_: Exception) {
            DesktopUpdateState.Unavailable("The update check didn't work. It will try again later.")
        }
        mutableState.value = next
        next
    }

    fun restartIntoStagedUpdate(
        beforeLaunch: suspend () -> Boolean = { true },
        onFailure: () -> Unit = {},
    ) {
        // A retry is allowed after RestartFailed by rebuilding ReadyToRestart from the same
        // version, critical flag and notes.
        val executable = stagedExecutable ?: return
        val ready = when (val current = mutableState.value) {
            is DesktopUpdateState.ReadyToRestart -> current
            is DesktopUpdateState.RestartFailed -> DesktopUpdateState.ReadyToRestart(
                version = current.version,
                critical = current.critical,
                notes = current.notes,
            )
            else -> return
        }
        // Only one restart may run at a time. The flag is cleared only on failure, so after a
        // successful launch every later call returns early.
        if (!restartInProgress.compareAndSet(false, true)) return
        mutableState.value = DesktopUpdateState.Restarting(ready.version)
        scope.launch(ioDispatcher) {
            // If beforeLaunch returns false, nothing is launched and the state moves to
            // RestartFailed.
            if (beforeLaunch()) {
                val launched = restartLauncher(executable)
                if (launched) {
                    // On a successful launch the flag stays set and the state stays Restarting
                    // until the process exits.
                    exitAfterRestart()
                    return@launch
                }
            }
            mutableState.value = DesktopUpdateState.RestartFailed(
                version = ready.version,
                critical = ready.critical,
                notes = ready.notes,
            )
            onFailure()
            restartInProgress.set(false)
        }
    }

    suspend fun startRunningInstall(environment: Map<String, String> = System.getenv()): Boolean {
        // When a handoff is requested, readiness must be signalled first. If signalling fails,
        // activation is skipped and the call returns false.
        if (DesktopUpdateHandoff.request(environment) != null &&
            !signalRunningInstallReady(environment)
        ) {
            return false
        }
        activateRunningInstall(environment)
        return true
    }

    suspend fun activateRunningInstall(environment: Map<String, String> = System.getenv()): Boolean = withContext(ioDispatcher) {
        reconcileRunningInstallAndCleanUp(environment)
    }

    private fun signalRunningInstallReady(environment: Map<String, String>): Boolean {
        val executable = currentExecutable ?: return false
        val installRoot = desktopUpdateInstallRoot(localAppData, configuration.installDirectory)
        // Readiness is only signalled from a receipted version directory whose receipt matches
        // this app version.
        receiptedManagedRunningDirectory(executable, installRoot) ?: return false
        return DesktopUpdateHandoff.signalReady(installRoot, environment)
    }

    private fun receiptedManagedRunningDirectory(executable: Path, installRoot: Path): Path? {
        val directory = desktopVxbeVersionDirectory(executable, installRoot) ?: return null
        if (!desktopManagedUpdateRootReady(installRoot)) return null
        if (desktopInstallReceiptVersion(directory) != configuration.appVersion) return null
        return directory
    }

    private fun reconcileRunningInstallAndCleanUp(
        environment: Map<String, String>,
    ): Boolean {
        if (!enabled) return true
        val executable = currentExecutable ?: return false
        return try {
            val installRoot = desktopUpdateInstallRoot(localAppData, configuration.installDirectory)
            // Running outside a receipted managed directory leaves nothing to reconcile, so this
            // counts as success.
            receiptedManagedRunningDirectory(executable, installRoot) ?: return true
            val predecessor = DesktopUpdateHandoff.acknowledgedPreviousExecutable(installRoot, environment)
            val shortcutState = shortcutIntegration.reconcile(
                installRoot = installRoot,
                readyExecutable = executable,
                previousExecutables = setOfNotNull(predecessor),
            )
            // If shortcuts are not fully reconciled, no directory is deleted, because a shortcut
            // may still point into one.
            if (!shortcutState.complete) return false
            // Version directories still in use must survive the cleanup.
            val protectedDirectories = buildSet {
                add(executable.parent.normalize())
                // The staged update's directory is kept so a pending restart still has its target.
                stagedExecutable?.parent?.let { add(it.normalize()) }
                addAll(shortcutState.referencedVersionDirectories.map(Path::normalize))
            }
            staleDesktopVersionDirectories(installRoot, protectedDirectories).forEach { stale ->
                stale.toFile().deleteRecursively()
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    private suspend fun fetchAndStage(): DesktopUpdateState = withContext(ioDispatcher) {
        fetchAndStageOnIo()
    }

    private suspend fun fetchAndStageOnIo(): DesktopUpdateState {
        val response = httpClient.get {
            url(configuration.updateManifestUrl)
            method = HttpMethod.Get
        }
        if (!response.status.isSuccess()) return DesktopUpdateState.Unavailable("The update check didn't work. It will try again later.")
        val manifest = VxbeClientJson.json.decodeFromString(
            DesktopUpdateManifest.serializer(),
            response.bodyAsText(),
        )
        // The version is compared only after the manifest signature is verified, so an unverified
        // version never reaches the comparison.
        if (!verifyDesktopReleaseManifest(manifest, configuration.updatePublicKey, configuration.updateManifestUrl)) {
            return DesktopUpdateState.Unavailable("The update check didn't work. It will try again later.")
        }
        if (!isNewerDesktopVersion(configuration.appVersion, manifest.version)) {
            return DesktopUpdateState.UpToDate(configuration.appVersion)
        }
        return stageManifest(manifest)
    }

    private suspend fun stageManifest(manifest: DesktopUpdateManifest): DesktopUpdateState {
        val installRoot = desktopUpdateInstallRoot(localAppData, configuration.installDirectory)
        if (!ensureDesktopManagedUpdateRoot(installRoot)) {
            return DesktopUpdateState.Unavailable("The update check didn't work. It will try again later.")
        }
        val targetDirectory = desktopVersionInstallDirectory(installRoot, manifest.version)
        val targetExecutable = targetDirectory.resolve("Vxbe.exe")
        // A target whose receipt already matches the manifest is reused without downloading again.
        if (!desktopInstallReceiptMatches(targetDirectory, manifest) &&
            !downloadAndStageManifest(manifest, installRoot, targetDirectory)
        ) {
            return DesktopUpdateState.Unavailable("The update check didn't work. It will try again later.")
        }
        // The staged executable is recorded only after staging succeeded.
        stagedExecutable = targetExecutable
        return DesktopUpdateState.ReadyToRestart(manifest.version, manifest.critical, manifest.notes)
    }

    private suspend fun downloadAndStageManifest(
        manifest: DesktopUpdateManifest,
        installRoot: Path,
        targetDirectory: Path,
    ): Boolean {
        val root = installRoot
        val stagingDirectory = root.resolve("staging")
        return withDesktopUpdateLock(stagingDirectory) {
            downloadAndStageManifestBody(manifest, stagingDirectory, targetDirectory)
        }
    }

    // Returns false without running the block when another process holds the update lock.
    private suspend fun withDesktopUpdateLock(
        stagingDirectory: Path,
        block: suspend () -> Boolean,
    ): Boolean {
        Files.createDirectories(stagingDirectory)
        val lockPath = stagingDirectory.resolve("update.lock")
        return FileChannel.open(
            lockPath,
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
        ).use { channel ->
            val fileLock = runCatching { channel.tryLock() }.getOrNull() ?: return@use false
            fileLock.use {
                block()
            }
        }
    }

    internal fun extractStagedManifest(
        manifest: DesktopUpdateManifest,
        archive: Path,
        stagingDirectory: Path,
        targetDirectory: Path,
    ): Boolean {
        // Each version gets its own extract directory. It is wiped first so leftovers from an
        // earlier attempt are not mixed in.
        val extractDirectory = stagingDirectory.resolve("extract-${manifest.version}")
        try {
            extractDirectory.toFile().deleteRecursively()
            extractDesktopReleaseArchive(archive, extractDirectory)
            if (!desktopInstallHasRequiredLaunchFiles(extractDirectory)) return false
            writeDesktopInstallReceipt(extractDirectory, manifest)
            if (!removeIncompleteDesktopInstall(targetDirectory, manifest)) {
                // This throws instead of returning false, so the failure propagates. The finally
                // block still removes the extract directory.
                error("refusing to replace an unowned desktop install target")
            }
            promoteDesktopInstall(extractDirectory, targetDirectory)
            return desktopInstallReceiptMatches(targetDirectory, manifest)
        } finally {
            if (Files.exists(extractDirectory)) {
                extractDirectory.toFile().deleteRecursively()
            }
        }
    }

    internal fun desktopArchiveDigest(archive: Path): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(archive).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest()
    }

    internal suspend fun downloadArchive(
        manifest: DesktopUpdateManifest,
        destination: Path,
    ) {
        // A byteSize of zero or less counts as unknown, and the size check below is then skipped.
        val expectedBytes = manifest.byteSize.takeIf { it > 0 }
        // -1 is below any real percentage.
        val lastShownPercent = Ref.IntRef().apply { element = -1 }
        httpClient.prepareGet {
            url(manifest.url)
            timeout {
                // The whole request may take up to 30 minutes, but 60 seconds without socket data
                // aborts it.
                requestTimeoutMillis = 30 * 60_000L
                socketTimeoutMillis = 60_000L
            }
            method = HttpMethod.Get
            onDownload(downloadProgressListener(expectedBytes, lastShownPercent, manifest))
        }.execute { downloadArchiveBody(it, destination) }

        val downloadedBytes = Files.size(destination)
        if (expectedBytes != null && downloadedBytes != expectedBytes) {
            // A short or oversized file is removed before throwing, so it is never left behind as
            // a finished download.
            Files.deleteIfExists(destination)
            error("release download incomplete: $downloadedBytes of $expectedBytes bytes")
        }
        // Preparing is published only after the size check passes.
        mutableState.value = DesktopUpdateState.Preparing(manifest.version)
    }
}
