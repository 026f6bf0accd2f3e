/*
 * DesktopUpdateManager.checkNow runs against StubUpdateServer over HTTPS. A tampered manifest
 * yields Unavailable and stages nothing. The running version yields UpToDate. A newer version is
 * staged into a v-prefixed folder under the install root, with a receipt, and the state becomes
 * ReadyToRestart with its notes. A second test writes small ZIPs and checks
 * verifyDesktopUpdateArchiveForPublication: exit code 0 for a normal archive and 3 for one with a
 * backslash in an entry name.
 */
package space.pritezo.desktop

import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import stubs.StubUpdateServer

class DesktopUpdateManagerTest {
    @Test
    fun `check now is up to date on the same version, stages a newer one and refuses a tampered manifest`() = runBlocking {
        val updates = StubUpdateServer.start(0)
        // The run trusts the stand-in's certificate as its printed settings say.
        val trust = mapOf(
            "javax.net.ssl.trustStore" to updates.trustStore.toString(),
            "javax.net.ssl.trustStorePassword" to updates.trustStorePassword,
            "javax.net.ssl.trustStoreType" to "PKCS12",
        )
        // The prior trust-store values are saved before being overwritten, so finally can put each
        // back or clear it.
        val saved = trust.keys.associateWith { System.getProperty(it) }
        trust.forEach { (key, value) -> System.setProperty(key, value) }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val httpClient = createDesktopHttpClient(desktopHttpUserAgent("1.4.0"))
        // The canonical temp folder, with links resolved, serves as the LocalAppData root for
        // every manager and for the paths checked here.
        val localAppData = Files.createTempDirectory("vxbe-localappdata").toRealPath()
        // Each manager starts from the loaded configuration, with version 1.4.0, the given
        // manifest URL and the server's key. exitAfterRestart is a no-op lambda.
        fun manager(manifestUrl: String) = DesktopUpdateManager(
            DesktopConfiguration.load().copy(appVersion = "1.4.0", updateManifestUrl = manifestUrl, updatePublicKey = updates.publicKey),
            httpClient,
            scope,
            Dispatchers.IO,
            localAppData = localAppData,
            exitAfterRestart = {},
        )
        try {
            updates.publish("1.5.0")
            // 1.5.0 is published, yet the tampered manifest is refused and no v1.5.0 folder is
            // created.
            assertIs<DesktopUpdateState.Unavailable>(manager(updates.tamperedManifestUrl).checkNow())
            val installRoot = desktopUpdateInstallRoot(localAppData, DesktopConfiguration.load().installDirectory)
            assertFalse(Files.exists(installRoot.resolve("v1.5.0")))

            updates.publish("1.4.0")
            // The published version equals appVersion, so the check reports UpToDate with that
            // version.
            assertEquals(DesktopUpdateState.UpToDate("1.4.0"), manager(updates.manifestUrl).checkNow())

            updates.publish("1.5.0", notes = "Faster start.")
            val newer = manager(updates.manifestUrl)
            newer.checkNow()
            // The outcome is read from the state flow, which holds ReadyToRestart with the
            // published notes.
            assertEquals(DesktopUpdateState.ReadyToRestart("1.5.0", critical = false, notes = "Faster start."), newer.state.value)
            // The staged folder carries a receipt naming 1.5.0 and a non-empty Vxbe.exe.
            assertEquals("1.5.0", desktopInstallReceiptVersion(installRoot.resolve("v1.5.0")))
            assertTrue(Files.size(installRoot.resolve("v1.5.0/Vxbe.exe")) > 0)
        } finally {
            saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
            httpClient.close()
            scope.cancel()
            updates.stop()
        }
    }

    @Test
    fun `the archive publication gate accepts a good archive and refuses a backslash entry name`() {
        val scratch = Files.createTempDirectory("vxbe-gate")
        // Writes a ZIP at scratch/name in which each given entry holds the single byte "x".
        fun archive(name: String, vararg entries: String): Path = scratch.resolve(name).also { file ->
            ZipOutputStream(FileOutputStream(file.toFile())).use { zip ->
                entries.forEach { entry ->
                    zip.putNextEntry(ZipEntry(entry))
                    zip.write("x".toByteArray())
                    zip.closeEntry()
                }
            }
        }
        val good = archive("good.zip", "Vxbe.exe", "app/Vxbe.cfg", "runtime/bin/server/jvm.dll")
        // Same three entries as good.zip except that app\Vxbe.cfg uses a backslash, which is the
        // only difference between the archives.
        val backslash = archive("backslash.zip", "Vxbe.exe", "app\\Vxbe.cfg", "runtime/bin/server/jvm.dll")
        // Both runs share one work folder; 0 means accepted and 3 is the code returned for the
        // backslash name.
        assertEquals(0, verifyDesktopUpdateArchiveForPublication(good, scratch.resolve("work")).exitCode)
        assertEquals(3, verifyDesktopUpdateArchiveForPublication(backslash, scratch.resolve("work")).exitCode)
    }
}
