/*
 * DesktopConfiguration.load builds its values from the vxbe.* JVM system properties and trims the
 * spaces around each one. The test also checks the display name, data directory and updates flag
 * that follow from those values. It then shows that sign-in settings left blank or removed put a
 * DesktopClerkAuthController into ConfigurationMissing, which names each missing field. Because
 * system properties and Preferences are process-wide, the prior values are captured first and
 * restored in finally. A random UUID in the node path keeps stored credentials from leaking
 * between runs.
 */
package space.pritezo.desktop

import java.nio.file.Files
import java.util.UUID
import java.util.prefs.Preferences
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class DesktopConfigurationTest {
    /**
     * These values become system properties below. Each one is padded with spaces when set, so the
     * equality check also proves that load trims them.
     */
    private val settings = mapOf(
        "vxbe.app.version" to "2.3.4",
        "vxbe.environment" to "production",
        "vxbe.api.base.url" to "http://127.0.0.1:1/",
        "vxbe.signin.frontend.url" to "http://127.0.0.1:2",
        "vxbe.signin.client.id" to "client-1",
        "vxbe.signin.issuer" to "http://127.0.0.1:3",
        "vxbe.update.manifest.url" to "https://127.0.0.1:4/updates/manifest.json",
        "vxbe.update.public.key" to "key",
    )

    @Test
    fun `load reads its settings and a missing sign-in setting leaves sign-in at ConfigurationMissing`() {
        // Maps each key to its prior value, or null when unset, so finally can restore or clear
        // exactly what was there before.
        val saved = settings.keys.associateWith { System.getProperty(it) }
        val preferences = Preferences.userRoot().node("space/pritezo/test/${UUID.randomUUID()}")
        try {
            settings.forEach { (key, value) -> System.setProperty(key, " $value ") }
            val configuration = DesktopConfiguration.load()
            assertEquals(
                DesktopConfiguration(
                    "2.3.4", DesktopEnvironment.Production, "http://127.0.0.1:1/", "http://127.0.0.1:2",
                    "client-1", "http://127.0.0.1:3", "https://127.0.0.1:4/updates/manifest.json", "key",
                ),
                configuration,
            )
            // For the Production environment, the data directory is the display name followed by
            // the environment name.
            assertEquals("Vxbe" to "Vxbe Production", configuration.appDisplayName to configuration.appDataDirectory)
            assertTrue(configuration.updatesConfigured)

            // Removing the issuer and setting the client id to whitespace both count as missing
            // for sign-in. Removing the public key turns updatesConfigured off.
            System.clearProperty("vxbe.signin.issuer")
            System.setProperty("vxbe.signin.client.id", "  ")
            System.clearProperty("vxbe.update.public.key")
            val incomplete = DesktopConfiguration.load()
            assertFalse(incomplete.updatesConfigured)
            createDesktopHttpClient(desktopHttpUserAgent(incomplete.appVersion)).use { httpClient ->
                val controller = DesktopClerkAuthController(
                    incomplete,
                    CoroutineScope(Dispatchers.IO),
                    httpClient,
                    DesktopAuthDiagnosticsLog(Files.createTempDirectory("vxbe-auth").resolve("auth.log"), incomplete.appVersion),
                    onSignedOut = {},
                    credentialStore = WindowsDpapiCredentialStore(incomplete.environment, preferences),
                )
                // runBlocking returns only after initialize finishes, so the state read next is
                // the one it settled on.
                runBlocking { controller.initialize() }
                assertEquals(
                    DesktopAuthState.ConfigurationMissing(listOf("signInClientId", "signInIssuer")),
                    controller.state.value,
                )
            }
        } finally {
            // A null saved value means the property did not exist, so it is cleared rather than
            // set to an empty string.
            saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
            preferences.removeNode()
        }
    }
}
