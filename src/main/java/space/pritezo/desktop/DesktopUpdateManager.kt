/*
 * Checks a signed release manifest over HTTP, stages a newer release into its own version
 * directory under a managed install root, and restarts into it. checkNow moves the state flow
 * through Checking to a result: the manifest is fetched, verifyDesktopReleaseManifest checks its
 * fields and Ed25519 signature, and isNewerDesktopVersion compares versions. Then stageManifest
 * either reuses a version directory whose receipt already matches or stages the download under a
 * cross-process file lock, with extractStagedManifest unpacking and promoting the archive. The
 * staged executable path is kept only in memory and consumed by restartIntoStagedUpdate. On a
 * later start, activateRunningInstall reconciles shortcuts and deletes old version directories,
 * and only inside a root whose receipt and real path show this updater owns it.
 */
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
import java.io.IOException
import java.net.URI
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileVisitResult
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.Properties
import java.util.zip.ZipFile
import kotlin.io.path.createDirectories
import kotlin.io.path.inputStream
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.outputStream

/**
 * Owns the update state for one process. currentExecutable is null when the OS does not report the
 * running command, which turns off handoff signalling and cleanup. localAppData falls back to the
 * user.home property when LOCALAPPDATA is unset. exitAfterRestart is called only after
 * restartLauncher reports a successful launch.
 */
internal class DesktopUpdateManager(
    internal val configuration: DesktopConfiguration,
    private val httpClient: HttpClient,
    private val scope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher,
    private val currentExecutable: Path? = ProcessHandle.current().info().command().map { Path.of(it) }.orElse(null),
    private val localAppData: Path = Path.of(System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home")),
    private val shortcutIntegration: DesktopShortcutIntegration = WindowsDesktopShortcutIntegration(),
    internal val restartLauncher: suspend (Path) -> Boolean = DesktopUpdateRestartLauncher(currentExecutable)::invoke,
    internal val exitAfterRestart: () -> Unit,
) {
    // Written from checkNow, downloadArchive and the restart coroutine; callers outside this class
    // should observe it through state.
    internal val mutableState = MutableStateFlow<DesktopUpdateState>(DesktopUpdateState.Idle)
    val state: StateFlow<DesktopUpdateState> = mutableState.asStateFlow()

    // Serializes checkNow, so two checks never stage into the same target at once.
    private val checkMutex = Mutex()
    // Set only by stageManifest after a successful stage and never cleared here. It gates
    // restartIntoStagedUpdate and is kept out of cleanup by reconcileRunningInstallAndCleanUp.
    private var stagedExecutable: Path? = null
    // Stays true after a successful launch, so a second restart request is ignored until the
    // process exits. It is reset only when the launch fails.
    internal val restartInProgress = AtomicBoolean(false)

    val enabled: Boolean
        get() = configuration.updatesConfigured

    // Does nothing when updates are not configured. By default the first check waits 15 seconds,
    // and later checks follow the 6 hour interval handed to AutomaticChecksLoop.
    fun startAutomaticChecks(
        initialDelayMs: Long = AUTOMATIC_UPDATE_INITIAL_DELAY_MILLIS,
        intervalMs: Long = AUTOMATIC_UPDATE_INTERVAL_MILLIS,
    ) {
        if (!enabled) return
        scope.launch {
            AutomaticChecksLoop(initialDelayMs, this@DesktopUpdateManager, intervalMs)()
        }
    }

    // Returns the state it settles on, so callers can act without collecting the flow.
    suspend fun checkNow(): DesktopUpdateState = checkMutex.withLock {
        if (!enabled) return@withLock mutableState.value
        // A staged or restarting update is not replaced by a new check; otherwise a later result
        // such as UpToDate would hide the restart prompt.
        if (mutableState.value is DesktopUpdateState.ReadyToRestart || mutableState.value is DesktopUpdateState.Restarting) {
            return@withLock mutableState.value
        }
        mutableState.value = DesktopUpdateState.Checking
        val next = try {
            fetchAndStage()
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            // Network, decoding and file errors from staging all end in this one retryable
            // message.
            DesktopUpdateState.Unavailable("The update check didn't work. It will try again later.")
        }
        mutableState.value = next
        next
    }

    fun restartIntoStagedUpdate(
        beforeLaunch: suspend () -> Boolean = { true },
        onFailure: () -> Unit = {},
    ) {
        // Without a staged executable there is nothing to launch, even if the state says
        // ReadyToRestart.
        val executable = stagedExecutable ?: return
        // A RestartFailed state is turned back into ReadyToRestart, so the user can retry with the
        // same version, critical flag and notes. Any other state ignores the request.
        val ready = when (val current = mutableState.value) {
            is DesktopUpdateState.ReadyToRestart -> current
            is DesktopUpdateState.RestartFailed -> DesktopUpdateState.ReadyToRestart(
                version = current.version,
                critical = current.critical,
                notes = current.notes,
            )
            else -> return
        }
        // Only the caller that flips the flag from false to true proceeds; concurrent calls return
        // at once.
        if (!restartInProgress.compareAndSet(false, true)) return
        mutableState.value = DesktopUpdateState.Restarting(ready.version)
        // beforeLaunch may veto the restart by returning false, which takes the same failure path
        // as a launch that did not start.
        scope.launch(ioDispatcher) {
            if (beforeLaunch()) {
                val launched = restartLauncher(executable)
                if (launched) {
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

    // When the environment carries a handoff request, the predecessor must be told this install is
    // ready before anything is activated. If that signal fails, it returns false and activates
    // nothing. The result of activateRunningInstall is not passed back.
    suspend fun startRunningInstall(environment: Map<String, String> = System.getenv()): Boolean {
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

    // Signals readiness only when the running executable sits in a receipted version directory of
    // the managed root whose version equals the configured app version.
    private fun signalRunningInstallReady(environment: Map<String, String>): Boolean {
        val executable = currentExecutable ?: return false
        val installRoot = desktopUpdateInstallRoot(localAppData, configuration.installDirectory)
        receiptedManagedRunningDirectory(executable, installRoot) ?: return false
        return DesktopUpdateHandoff.signalReady(installRoot, environment)
    }

    // Returns the version directory only if the root is managed and the directory's receipt names
    // exactly configuration.appVersion. For example, a receipt saying 1.4.0 under a build
    // configured as 1.5.0 yields null.
    private fun receiptedManagedRunningDirectory(executable: Path, installRoot: Path): Path? {
        val directory = desktopVxbeVersionDirectory(executable, installRoot) ?: return null
        if (!desktopManagedUpdateRootReady(installRoot)) return null
        if (desktopInstallReceiptVersion(directory) != configuration.appVersion) return null
        return directory
    }

    // Returns true when there is nothing to do (updates off, or not running from a managed version
    // directory). It returns false when the executable is unknown, shortcuts are not fully
    // reconciled, or any step throws.
    private fun reconcileRunningInstallAndCleanUp(
        environment: Map<String, String>,
    ): Boolean {
        if (!enabled) return true
        val executable = currentExecutable ?: return false
        return try {
            val installRoot = desktopUpdateInstallRoot(localAppData, configuration.installDirectory)
            receiptedManagedRunningDirectory(executable, installRoot) ?: return true
            // The predecessor reported through the handoff is passed as acknowledged, so shortcut
            // reconciliation may move away from it.
            val predecessor = DesktopUpdateHandoff.acknowledgedPreviousExecutable(installRoot, environment)
            val shortcutState = shortcutIntegration.reconcile(
                installRoot = installRoot,
                preferredExecutable = executable,
                acknowledgedPreviousExecutables = setOfNotNull(predecessor),
            )
            // Cleanup is skipped while shortcuts are incomplete, because a directory that a
            // shortcut still points to could otherwise be deleted.
            if (!shortcutState.complete) return false
            // Version directories still in use must survive the cleanup.
            val protectedDirectories = buildSet {
                add(executable.parent.normalize())
                stagedExecutable?.parent?.let { add(it.normalize()) }
                addAll(shortcutState.referencedVersionDirectories.map(Path::normalize))
            }
            // Stale directories are deleted recursively. Any failure here is caught below and
            // reported as false.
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
        // A non-2xx status becomes Unavailable. Bad JSON throws and reaches the catch in checkNow.
        val response = httpClient.get {
            url(configuration.updateManifestUrl)
            method = HttpMethod.Get
        }
        if (!response.status.isSuccess()) return DesktopUpdateState.Unavailable("The update check didn't work. It will try again later.")
        val manifest = VxbeClientJson.json.decodeFromString(
            DesktopUpdateManifest.serializer(),
            response.bodyAsText(),
        )
        if (!verifyDesktopReleaseManifest(manifest, configuration.updatePublicKey, configuration.updateManifestUrl)) {
            return DesktopUpdateState.Unavailable("The update check didn't work. It will try again later.")
        }
        // Equal or older versions, or a version string that does not parse, report UpToDate with
        // the running version.
        if (!isNewerDesktopVersion(configuration.appVersion, manifest.version)) {
            return DesktopUpdateState.UpToDate(configuration.appVersion)
        }
        return stageManifest(manifest)
    }

    // Fails before any download if the managed root cannot be created or proven owned.
    private suspend fun stageManifest(manifest: DesktopUpdateManifest): DesktopUpdateState {
        val installRoot = desktopUpdateInstallRoot(localAppData, configuration.installDirectory)
        if (!ensureDesktopManagedUpdateRoot(installRoot)) {
            return DesktopUpdateState.Unavailable("The update check didn't work. It will try again later.")
        }
        val targetDirectory = desktopVersionInstallDirectory(installRoot, manifest.version)
        val targetExecutable = targetDirectory.resolve("Vxbe.exe")
        // A target whose receipt already matches this manifest's version and digest is reused
        // without downloading again.
        if (!desktopInstallReceiptMatches(targetDirectory, manifest) &&
            !downloadAndStageManifest(manifest, installRoot, targetDirectory)
        ) {
            return DesktopUpdateState.Unavailable("The update check didn't work. It will try again later.")
        }
        // Set only after the target is known to be complete, so a restart never points at a
        // half-staged directory.
        stagedExecutable = targetExecutable
        return DesktopUpdateState.ReadyToRestart(manifest.version, manifest.critical, manifest.notes)
    }

    private suspend fun downloadAndStageManifest(
        manifest: DesktopUpdateManifest,
        installRoot: Path,
        targetDirectory: Path,
    ): Boolean {
        val stagingDirectory = installRoot.resolve("staging")
        // If another process holds the update lock, staging is skipped and the check reports
        // Unavailable.
        return withDesktopUpdateLock(stagingDirectory) {
            DownloadAndStageManifestBlock(targetDirectory, manifest, stagingDirectory, this)()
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

    // Unpacks into a per-version scratch directory, checks the launch files, writes the receipt,
    // clears only an incomplete previous target, moves the result into place, and re-reads the
    // receipt. It returns false if files are missing or the final receipt does not match. It
    // throws if the target cannot be cleared. The scratch directory is removed on every path.
    internal fun extractStagedManifest(
        manifest: DesktopUpdateManifest,
        archive: Path,
        stagingDirectory: Path,
        targetDirectory: Path,
    ): Boolean {
        val extractDirectory = stagingDirectory.resolve("extract-${manifest.version}")
        try {
            // Clears leftovers from an earlier interrupted attempt, so stale files cannot mix into
            // this extraction.
            extractDirectory.toFile().deleteRecursively()
            extractDesktopReleaseArchive(archive, extractDirectory)
            if (!desktopInstallHasRequiredLaunchFiles(extractDirectory)) return false
            writeDesktopInstallReceipt(extractDirectory, manifest)
            if (!removeIncompleteDesktopInstall(targetDirectory, manifest)) {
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

    // Streams the file through SHA-256 in 64 KiB chunks, so large archives are never held in
    // memory. The result is the raw 32-byte digest.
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
        // A size of zero or less means no expected length; the progress listener gets null and the
        // size check below is skipped.
        val expectedBytes = manifest.byteSize.takeIf { it > 0 }
        // A mutable box shared with the progress listener. Starting at -1 lets the first reported
        // percentage, even 0, count as new.
        val lastShownPercent = Ref.IntRef().apply { element = -1 }
        httpClient.prepareGet {
            url(manifest.url)
            timeout {
                // Allows up to 30 minutes for the whole download but only 60 seconds of socket
                // silence.
                requestTimeoutMillis = UPDATE_DOWNLOAD_REQUEST_TIMEOUT_MILLIS
                socketTimeoutMillis = UPDATE_DOWNLOAD_SOCKET_TIMEOUT_MILLIS
            }
            method = HttpMethod.Get
            onDownload(DownloadProgressListener(expectedBytes, lastShownPercent, this@DesktopUpdateManager, manifest))
        }.execute { DownloadBodyWriter(destination)(it) }

        val downloadedBytes = Files.size(destination)
        // A short or oversized file is deleted and the error aborts staging. For example, 1,000
        // bytes received of 2,000 expected throws.
        if (expectedBytes != null && downloadedBytes != expectedBytes) {
            Files.deleteIfExists(destination)
            error("release download incomplete: $downloadedBytes of $expectedBytes bytes")
        }
        mutableState.value = DesktopUpdateState.Preparing(manifest.version)
    }
}

/**
 * Compares the first differing numeric part. For 1.9.9 against 1.11.0, the first difference is 9
 * vs 11, so the result is true. Equal versions, or either side not being exactly three integers,
 * give false, because a null or empty part list yields no difference.
 */
internal fun isNewerDesktopVersion(current: String, candidate: String) = run {
    val currentParts = desktopVersionParts(current)
    val candidateParts = desktopVersionParts(candidate)
    val firstDifference = currentParts
        ?.zip(candidateParts ?: emptyList())
        ?.firstOrNull { (currentPart, candidatePart) -> currentPart != candidatePart }
    firstDifference?.let { (currentPart, candidatePart) -> candidatePart > currentPart } ?: false
}

private fun desktopVersionParts(value: String): List<Int>? =
    value.trim()
        .split(".")
        .map(String::toIntOrNull)
        .takeIf { it.size == SEMANTIC_VERSION_PART_COUNT && it.all { part -> part != null } }
        ?.filterNotNull()

/**
 * Checks an archive digest against the manifest. The decoded manifest digest is compared in
 * constant time with the computed one, and the Ed25519 signature is verified over the 32 digest
 * bytes, not over the archive itself. Any decoding or key error yields false.
 */
internal fun verifyDesktopReleaseDigest(
    archiveSha256: ByteArray,
    manifest: DesktopUpdateManifest,
    publicKeySpkiB64: String
): Boolean {
    val expected = runCatching { Base64.getDecoder().decode(manifest.sha256) }.getOrNull()
    return expected != null &&
        MessageDigest.isEqual(archiveSha256, expected) &&
        manifest.signatureAlgorithm == DESKTOP_ARCHIVE_SIGNATURE_ALGORITHM &&
        runCatching {
            val publicKey = KeyFactory.getInstance(ED25519_ALGORITHM)
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeySpkiB64)))
            Signature.getInstance(ED25519_ALGORITHM).apply {
                initVerify(publicKey)
                update(archiveSha256)
            }.verify(Base64.getDecoder().decode(manifest.signature))
        }.getOrDefault(false)
}

/**
 * Every field must pass: schema 2, a three-part version, a positive size, an HTTPS URL with a host
 * in the same channel as the manifest URL, an ISO-8601 published time, and the expected algorithm
 * names.
 */
internal fun verifyDesktopReleaseManifest(
    manifest: DesktopUpdateManifest,
    publicKeySpkiB64: String,
    configuredManifestUrl: String
): Boolean {
    val updateUrl = runCatching { URI(manifest.url) }.getOrNull()
    return manifest.schemaVersion == DESKTOP_UPDATE_MANIFEST_SCHEMA_VERSION &&
        desktopVersionParts(manifest.version) != null &&
        manifest.byteSize > 0L &&
        updateUrl?.scheme.equals(HTTPS_SCHEME, ignoreCase = true) &&
        !updateUrl?.host.isNullOrBlank() &&
        desktopReleaseMatchesConfiguredChannel(configuredManifestUrl, manifest.url) &&
        runCatching { Instant.parse(manifest.publishedAt) }.isSuccess &&
        manifest.signatureAlgorithm == DESKTOP_ARCHIVE_SIGNATURE_ALGORITHM &&
        manifest.manifestSignatureAlgorithm == DESKTOP_MANIFEST_SIGNATURE_ALGORITHM &&
        runCatching {
            // Decoded lengths are checked before any key work: 32 bytes for SHA-256 and 64 for
            // each Ed25519 signature.
            val digest = Base64.getDecoder().decode(manifest.sha256)
            val archiveSignature = Base64.getDecoder().decode(manifest.signature)
            val manifestSignature = Base64.getDecoder().decode(manifest.manifestSignature)
            if (
                digest.size != SHA_256_BYTE_COUNT ||
                archiveSignature.size != ED25519_SIGNATURE_BYTE_COUNT ||
                manifestSignature.size != ED25519_SIGNATURE_BYTE_COUNT
            ) return@runCatching false
            // The manifest signature covers the canonical payload built from the fields, not the
            // JSON text, so field order or whitespace in the JSON does not matter.
            val publicKey = KeyFactory.getInstance(ED25519_ALGORITHM)
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeySpkiB64)))
            Signature.getInstance(ED25519_ALGORITHM).apply {
                initVerify(publicKey)
                update(desktopUpdateManifestSignedPayload(manifest))
            }.verify(manifestSignature)
        }.getOrDefault(false)
}

internal fun desktopReleaseMatchesConfiguredChannel(
    configuredManifestUrl: String,
    releaseUrl: String
): Boolean = runCatching {
    val manifest = URI(configuredManifestUrl).normalize()
    val archive = URI(releaseUrl).normalize()
    manifest.scheme.equals(HTTPS_SCHEME, ignoreCase = true) &&
        archive.scheme.equals(HTTPS_SCHEME, ignoreCase = true) &&
        manifest.host.equals(archive.host, ignoreCase = true) &&
        manifest.port == archive.port &&
        manifest.userInfo == null &&
        archive.userInfo == null &&
        archive.query == null &&
        archive.fragment == null &&
        manifest.path.substringBeforeLast('/', "") ==
            archive.path.substringBeforeLast('/', "")
}.getOrDefault(false)

// String fields are Base64url-encoded so that separators inside values cannot
// change the signed layout, while UTF-8 still represents localized release notes.
internal fun desktopUpdateManifestSignedPayload(manifest: DesktopUpdateManifest): ByteArray {
    // Numbers and the critical flag are written raw; strings are encoded. Each line ends in a
    // newline. The manifest signature itself is excluded, since it signs this payload. Changing
    // the order or the labels breaks verification of every existing manifest.
    val encoder = Base64.getUrlEncoder().withoutPadding()
    fun encoded(value: String) = encoder.encodeToString(value.toByteArray(StandardCharsets.UTF_8))
    return buildString {
        appendLine("VXBE-DESKTOP-MANIFEST-V2")
        appendLine("schemaVersion=${manifest.schemaVersion}")
        appendLine("version=${encoded(manifest.version)}")
        appendLine("url=${encoded(manifest.url)}")
        appendLine("byteSize=${manifest.byteSize}")
        appendLine("sha256=${encoded(manifest.sha256)}")
        appendLine("signature=${encoded(manifest.signature)}")
        appendLine("signatureAlgorithm=${encoded(manifest.signatureAlgorithm)}")
        appendLine("critical=${if (manifest.critical) "1" else "0"}")
        appendLine("manifestSignatureAlgorithm=${encoded(manifest.manifestSignatureAlgorithm)}")
        appendLine("notes=${encoded(manifest.notes)}")
        appendLine("publishedAt=${encoded(manifest.publishedAt)}")
    }.toByteArray(StandardCharsets.UTF_8)
}

private const val SHA_256_BYTE_COUNT = 32
private const val ED25519_SIGNATURE_BYTE_COUNT = 64

/**
 * Resolves to <localAppData>/Programs/<installDirectory> as an absolute, normalized path, so later
 * real-path comparisons see a canonical spelling.
 */
internal fun desktopUpdateInstallRoot(
    localAppData: Path,
    installDirectory: String = "Vxbe"
): Path = localAppData
    .resolve("Programs")
    .resolve(installDirectory)
    .toAbsolutePath()
    .normalize()

// Updates may replace and remove managed directories only after the root
// itself proves ownership through its receipt.
internal fun ensureDesktopManagedUpdateRoot(installRoot: Path): Boolean = try {
    // The root must exist before its real path can be resolved, so it is created first.
    Files.createDirectories(installRoot)
    if (!desktopPathOwnsItself(installRoot)) {
        false
    } else {
        val receipt = installRoot.resolve(DESKTOP_MANAGED_ROOT_RECEIPT_NAME)
        if (!Files.exists(receipt)) {
            // The receipt is written to a temporary file in the same directory and then moved into
            // place, so no reader sees a partly written receipt. The temporary file is deleted
            // afterward whether or not the replace succeeded.
            val staged = Files.createTempFile(installRoot, ".vxbe-managed-root-", ".tmp")
            try {
                Files.writeString(staged, DESKTOP_MANAGED_ROOT_RECEIPT_CONTENT, StandardCharsets.UTF_8)
                desktopReplaceFile(staged, receipt)
            } finally {
                Files.deleteIfExists(staged)
            }
        }
        // The final check re-reads the receipt, so a receipt that exists with other content still
        // fails.
        desktopManagedUpdateRootReady(installRoot)
    }
} catch (e: Exception) {
    false
}

/**
 * Requires both the root and its receipt to own their own paths, and the receipt content to match
 * exactly. A missing or unreadable receipt gives false.
 */
internal fun desktopManagedUpdateRootReady(installRoot: Path): Boolean {
    if (!desktopPathOwnsItself(installRoot)) return false
    val receipt = installRoot.resolve(DESKTOP_MANAGED_ROOT_RECEIPT_NAME)
    return desktopPathOwnsItself(receipt) &&
        runCatching { Files.readString(receipt, StandardCharsets.UTF_8) }
            .getOrNull() == DESKTOP_MANAGED_ROOT_RECEIPT_CONTENT
}

internal fun desktopVersionInstallDirectory(installRoot: Path, version: String): Path =
    installRoot.resolve("v$version")

/**
 * Requires the launch files, then exact string matches of the receipt's version and digest against
 * the manifest. A missing or unreadable receipt gives false.
 */
internal fun desktopInstallReceiptMatches(directory: Path, manifest: DesktopUpdateManifest): Boolean {
    if (!desktopInstallHasRequiredLaunchFiles(directory)) return false
    val receipt = Properties()
    return runCatching {
        directory.resolve(DESKTOP_INSTALL_RECEIPT_NAME).inputStream().use(receipt::load)
        receipt.getProperty(DESKTOP_INSTALL_RECEIPT_VERSION_PROPERTY) == manifest.version &&
            receipt.getProperty(DESKTOP_INSTALL_RECEIPT_DIGEST_PROPERTY) == manifest.sha256
    }.getOrDefault(false)
}

/**
 * Returns a version only for an owned directory whose name matches the version pattern and equals
 * v plus the receipt's version. The version must be three numeric parts and the receipt digest
 * must decode to 32 bytes; a missing or undecodable digest gives null.
 */
internal fun desktopInstallReceiptVersion(directory: Path): String? {
    if (!Files.isDirectory(directory) || !desktopPathOwnsItself(directory)) return null
    val expectedVersion = directory.name.takeIf(DESKTOP_VERSION_DIRECTORY_PATTERN::matches) ?: return null
    val receiptFile = directory.resolve(DESKTOP_INSTALL_RECEIPT_NAME)
    if (!desktopPathOwnsItself(receiptFile)) return null
    val properties = Properties()
    return runCatching {
        receiptFile.inputStream().use(properties::load)
        val version = properties.getProperty(DESKTOP_INSTALL_RECEIPT_VERSION_PROPERTY)
        val digest = Base64.getDecoder().decode(properties.getProperty(DESKTOP_INSTALL_RECEIPT_DIGEST_PROPERTY))
        version.takeIf {
            expectedVersion == "v$it" &&
                desktopVersionParts(version) != null &&
                digest.size == SHA_256_BYTE_COUNT
        }
    }.getOrNull()
}

/**
 * True only when the path exists and its real path, with links resolved, reads the same as the
 * path from desktopLongFormPath, ignoring case. A missing path makes toRealPath throw, which
 * yields false.
 */
internal fun desktopPathOwnsItself(path: Path): Boolean = runCatching {
    val apparent = desktopLongFormPath(path)
    val real = path.toRealPath()
    apparent.toString().equals(real.toString(), ignoreCase = true)
}.getOrDefault(false)

/**
 * Needs a non-empty Vxbe.exe and app/Vxbe.cfg, plus some immediate subdirectory holding a
 * non-empty bin/server/jvm.dll. A directory that cannot be listed gives false.
 */
internal fun desktopInstallHasRequiredLaunchFiles(directory: Path): Boolean {
    if (!DESKTOP_REQUIRED_LAUNCH_PATHS.all { path ->
            directory.resolve(path).let { Files.isRegularFile(it) && Files.size(it) > 0L }
        }) return false
    return runCatching {
        Files.list(directory).use { entries ->
            entries.filter { Files.isDirectory(it) }.anyMatch { runtime ->
                runtime.resolve(Path.of("bin", "server", "jvm.dll")).let {
                    Files.isRegularFile(it) && Files.size(it) > 0L
                }
            }
        }
    }.getOrDefault(false)
}

internal fun writeDesktopInstallReceipt(directory: Path, manifest: DesktopUpdateManifest) {
    // Throws IllegalStateException instead of writing a receipt that would vouch for an incomplete
    // directory.
    check(desktopInstallHasRequiredLaunchFiles(directory)) {
        "staged desktop install is incomplete"
    }
    val properties = Properties().apply {
        setProperty(DESKTOP_INSTALL_RECEIPT_VERSION_PROPERTY, manifest.version)
        setProperty(DESKTOP_INSTALL_RECEIPT_DIGEST_PROPERTY, manifest.sha256)
    }
    directory.resolve(DESKTOP_INSTALL_RECEIPT_NAME).outputStream().use {
        properties.store(it, "VXBE verified desktop update")
    }
}

internal fun promoteDesktopInstall(source: Path, target: Path) {
    // Promotion never overwrites. Callers must first clear the target with
    // removeIncompleteDesktopInstall.
    check(!Files.exists(target)) { "refusing to replace an unverified desktop install target" }
    Files.createDirectories(target.parent)
    try {
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE)
    } catch (e: AtomicMoveNotSupportedException) {
        Files.move(source, target)
    }
}

// Removing a previous attempt is allowed only after the managed root proves it
// owns this exact validated target. A target whose receipt already matches a
// verified installation is never deleted by this repair path.
internal fun removeIncompleteDesktopInstall(target: Path, manifest: DesktopUpdateManifest): Boolean {
    if (!Files.exists(target)) return true
    val installRoot = target.parent ?: return false
    if (!desktopManagedUpdateRootReady(installRoot)) return false
    if (target.name != "v${manifest.version}" || !Files.isDirectory(target)) return false
    // Delete only when the target's real path is spelled exactly like the
    // target itself, so no junction or link redirects the deletion.
    if (!desktopPathOwnsItself(target) || desktopInstallReceiptMatches(target, manifest)) return false
    return runCatching {
        // A failed directory visit propagates the original IOException instead
        // of deleting a directory whose contents could not be visited.
        Files.walkFileTree(target, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                Files.delete(file)
                return FileVisitResult.CONTINUE
            }

            override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                exc?.let { throw it }
                Files.delete(dir)
                return FileVisitResult.CONTINUE
            }
        })
        // Reports success only if the whole tree is actually gone. A deletion error stops the walk
        // and becomes false.
        !Files.exists(target)
    }.getOrDefault(false)
}

/**
 * Lists receipted v* directories not in keep, sorts them by numeric version, and returns all but
 * the newest one left. For example, v1.2.0, v1.9.0 and v1.10.0 with none kept return v1.2.0 and
 * v1.9.0. Keeping is applied before the drop, so the newest unprotected version always survives.
 * An unmanaged root gives an empty list.
 */
internal fun staleDesktopVersionDirectories(installRoot: Path, keep: Set<Path>): List<Path> {
    if (!desktopManagedUpdateRootReady(installRoot)) return emptyList()
    return installRoot
        .listDirectoryEntries("v*")
        .mapNotNull<Path, Pair<Path, List<Int>>> { candidate -> desktopInstallReceiptVersion(candidate)?.let { version ->
            candidate to (desktopVersionParts(version) ?: emptyList())
        } }
        .filterNot { (candidate, _) -> keep.any { candidate.sameWindowsPath(it) } }
        .sortedWith(compareBy({ (_, parts) -> parts[0] }, { (_, parts) -> parts[1] }, { (_, parts) -> parts[2] }))
        .dropLast(1).map { (candidate, _) -> candidate }
}

internal fun extractDesktopReleaseArchive(archive: Path, targetDirectory: Path) {
    Files.createDirectories(targetDirectory)
    ZipFile(archive.toFile()).use { zip ->
        val entries = zip.entries()
        while (entries.hasMoreElements()) {
            val entry = entries.nextElement()
            // Normalizing before the containment check means an entry such as ../x is caught. A
            // failing check throws with earlier entries already written, and the caller's cleanup
            // removes them.
            val output = targetDirectory.resolve(entry.name).normalize()
            check(desktopPathIsInside(output, targetDirectory)) { "release archive entry escapes target: ${entry.name}" }
            if (entry.isDirectory) output.createDirectories()
            else {
                output.parent.createDirectories()
                // Existing files are overwritten. Parent directories are created, because archives
                // need not list directory entries.
                zip.getInputStream(entry).use { input -> output.outputStream().use(input::copyTo) }
            }
        }
    }
}

private const val PERCENT_MAX = 100
private const val HTTPS_SCHEME = "https"
// Versions are compared numerically, not lexicographically, so 1.11.0 is newer
// than 1.9.9 and a four-part tag cannot silently truncate into the wrong order.
private const val SEMANTIC_VERSION_PART_COUNT = 3

private const val DESKTOP_MANAGED_ROOT_RECEIPT_NAME = ".vxbe-managed-update-root"
/**
 * Compared byte for byte with the file on disk, so any change here makes existing roots count as
 * unmanaged.
 */
private const val DESKTOP_MANAGED_ROOT_RECEIPT_CONTENT =
    "schemaVersion=1\nowner=vxbe-desktop-updater\n"
private const val DESKTOP_INSTALL_RECEIPT_NAME = ".vxbe-update-receipt.properties"
private const val DESKTOP_INSTALL_RECEIPT_VERSION_PROPERTY = "version"
private const val DESKTOP_INSTALL_RECEIPT_DIGEST_PROPERTY = "archiveSha256"
private val DESKTOP_REQUIRED_LAUNCH_PATHS = listOf(
    Path.of("Vxbe.exe"),
    Path.of("app", "Vxbe.cfg")
)
private const val DESKTOP_UPDATE_MANIFEST_SCHEMA_VERSION = 2
private const val DESKTOP_ARCHIVE_SIGNATURE_ALGORITHM = "ed25519-over-sha256"
private const val DESKTOP_MANIFEST_SIGNATURE_ALGORITHM = "ed25519-over-canonical-manifest-v2"
private const val ED25519_ALGORITHM = "Ed25519"
private const val AUTOMATIC_UPDATE_INITIAL_DELAY_MILLIS = 15_000L
/**
 * 6 hours between automatic checks.
 */
private const val AUTOMATIC_UPDATE_INTERVAL_MILLIS = 6 * 60 * 60 * 1000L
/**
 * 30 minutes for a whole download request.
 */
private const val UPDATE_DOWNLOAD_REQUEST_TIMEOUT_MILLIS = 30 * 60 * 1000L
/**
 * 60 seconds allowed without socket activity.
 */
private const val UPDATE_DOWNLOAD_SOCKET_TIMEOUT_MILLIS = 60 * 1000L
