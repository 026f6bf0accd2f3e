/*
 * Downloads a release archive into the staging directory, verifies its digest against the manifest
 * and the configured update public key, then extracts it into the target. Once a download starts,
 * the partial archive is deleted on success, on failure and on a thrown error.
 */
package space.pritezo.desktop

import java.nio.file.Files
import java.nio.file.Path

internal class DownloadAndStageManifestBlock(
    private val targetDirectory: Path,
    private val manifest: DesktopUpdateManifest,
    private val stagingDirectory: Path,
    private val manager: DesktopUpdateManager,
) {
    suspend operator fun invoke(): Boolean {
        // A matching install receipt means this version is already in place, so it counts as
        // staged and nothing is downloaded.
        if (desktopInstallReceiptMatches(targetDirectory, manifest)) return true
        val archive = stagingDirectory.resolve("vxbe-desktop-${manifest.version}.zip.part")
        try {
            // Removes any partial file left by an earlier attempt before writing.
            Files.deleteIfExists(archive)
            manager.downloadArchive(manifest, archive)
        } catch (error: Throwable) {
            Files.deleteIfExists(archive)
            throw error
        }
        // Because of &&, a failed digest check skips extraction, and false is returned.
        val staged = try {
            verifyDesktopReleaseDigest(
                manager.desktopArchiveDigest(archive),
                manifest,
                manager.configuration.updatePublicKey,
            ) && manager.extractStagedManifest(
                manifest,
                archive,
                stagingDirectory,
                targetDirectory,
            )
        } catch (error: Throwable) {
            Files.deleteIfExists(archive)
            throw error
        }
        Files.deleteIfExists(archive)
        return staged
    }
}
