package space.pritezo.desktop

private const val DEVELOPMENT_APP_NAME = "Vxbe Dev"

private const val DEVELOPMENT_EXECUTABLE_NAME = "Vxbe Dev.exe"

private const val PRODUCTION_APP_NAME = "Vxbe"

private const val PRODUCTION_DATA_DIRECTORY = "Vxbe Production"

private const val PRODUCTION_EXECUTABLE_NAME = "Vxbe.exe"

/**
 * Unlike the production URL, this points at localhost and marks the environment in its query.
 */
private const val DEVELOPMENT_WEB_SETUP_URL = "http://localhost:8788/subscribe/welcome?environment=dev"

private const val PRODUCTION_WEB_SETUP_URL = "https://app.example/subscribe/welcome"

private const val DEVELOPMENT_LIVE_HANDOFF_ORIGIN = "https://dev-handoff.app.example"

private const val PRODUCTION_LIVE_HANDOFF_ORIGIN = "https://handoff.app.example"

/**
 * Chooses on the flag alone, e.g. true with the two app names gives "Vxbe", false gives "Vxbe
 * Dev".
 */
internal fun environmentDefault(
    production: Boolean,
    productionValue: String,
    developmentValue: String,
): String = if (production) productionValue else developmentValue

/**
 * Reads a setting from the system property first, then the environment variable. Blank values
 * count as absent.
 */
private fun desktopSetting(property: String, environmentVariable: String): String? =
    (System.getProperty(property) ?: System.getenv(environmentVariable))
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

/**
 * What this copy of the desktop app is: its version and environment, where it keeps its data and
 * install, and the addresses of the services it talks to. The service addresses are settings
 * (system property or environment variable); an absent one is null (or blank for the update
 * channel), which leaves sign-in at [DesktopAuthState.ConfigurationMissing] and updates off.
 */
data class DesktopConfiguration(
    val appVersion: String,
    val environment: DesktopEnvironment,
    /** Backend API base URL, e.g. "https://api.example"; `vxbe.api.base.url` / `VXBE_API_BASE_URL`. */
    val apiBaseUrl: String?,
    /** Sign-in service frontend URL; `vxbe.signin.frontend.url` / `VXBE_SIGNIN_FRONTEND_URL`. */
    val signInFrontendUrl: String?,
    /** OAuth client id of the browser sign-in; `vxbe.signin.client.id` / `VXBE_SIGNIN_CLIENT_ID`. */
    val signInClientId: String?,
    /** OAuth issuer of the browser sign-in; `vxbe.signin.issuer` / `VXBE_SIGNIN_ISSUER`. */
    val signInIssuer: String?,
    /** `vxbe.update.manifest.url` / `VXBE_UPDATE_MANIFEST_URL`; blank when absent. */
    val updateManifestUrl: String,
    /** Base64 SPKI Ed25519 key; `vxbe.update.public.key` / `VXBE_UPDATE_PUBLIC_KEY`; blank when absent. */
    val updatePublicKey: String,
) {
    val isProduction: Boolean
        get() = environment == DesktopEnvironment.Production

    val appDisplayName: String
        get() = environmentDefault(isProduction, PRODUCTION_APP_NAME, DEVELOPMENT_APP_NAME)

    val appDataDirectory: String
        get() = environmentDefault(isProduction, PRODUCTION_DATA_DIRECTORY, DEVELOPMENT_APP_NAME)

    /** Folder under `%LOCALAPPDATA%/Programs` that holds the versioned installs. */
    val installDirectory: String
        get() = appDisplayName

    val webSetupUrl: String
        get() = environmentDefault(isProduction, PRODUCTION_WEB_SETUP_URL, DEVELOPMENT_WEB_SETUP_URL)

    val liveHandoffOrigin: String
        get() = environmentDefault(isProduction, PRODUCTION_LIVE_HANDOFF_ORIGIN, DEVELOPMENT_LIVE_HANDOFF_ORIGIN)

    /** Both the manifest URL and its signing key are needed before any update is checked. */
    val updatesConfigured: Boolean
        get() = updateManifestUrl.isNotBlank() && updatePublicKey.isNotBlank()

    companion object {
        /**
         * The environment (`vxbe.environment` / `VXBE_ENVIRONMENT`, "development" when absent) and
         * version (`vxbe.app.version` / `VXBE_APP_VERSION`, else the jar's implementation version,
         * else "0.1.0") are the values a packaged build bakes in.
         */
        fun load(): DesktopConfiguration = DesktopConfiguration(
            appVersion = desktopSetting("vxbe.app.version", "VXBE_APP_VERSION")
                ?: DesktopConfiguration::class.java.`package`?.implementationVersion
                ?: "0.1.0",
            environment = DesktopEnvironment.fromWireValue(
                desktopSetting("vxbe.environment", "VXBE_ENVIRONMENT")
                    ?: DesktopEnvironment.Development.wireValue,
            ),
            apiBaseUrl = desktopSetting("vxbe.api.base.url", "VXBE_API_BASE_URL"),
            signInFrontendUrl = desktopSetting("vxbe.signin.frontend.url", "VXBE_SIGNIN_FRONTEND_URL"),
            signInClientId = desktopSetting("vxbe.signin.client.id", "VXBE_SIGNIN_CLIENT_ID"),
            signInIssuer = desktopSetting("vxbe.signin.issuer", "VXBE_SIGNIN_ISSUER"),
            updateManifestUrl = desktopSetting("vxbe.update.manifest.url", "VXBE_UPDATE_MANIFEST_URL").orEmpty(),
            updatePublicKey = desktopSetting("vxbe.update.public.key", "VXBE_UPDATE_PUBLIC_KEY").orEmpty(),
        )
    }
}
