/*
 * Resolves one lazily created data directory and derives fixed subdirectory paths from it. The
 * root comes from the vxbe.data.dir system property, or else from APPDATA joined with the
 * configured directory name. Failing both, it uses a production- or development-named dot folder
 * under the user home.
 */
package space.pritezo.desktop

import java.nio.file.Files
import java.nio.file.Path

object DesktopAppData {
    val root: Path by lazy {
        val configuredRoot = System.getProperty("vxbe.data.dir")
            ?.takeIf { it.isNotBlank() }
        val configuration = DesktopConfiguration.load()
        // Blank property or APPDATA values are skipped, so an empty setting falls through to the
        // next choice.
        val platformRoot = configuredRoot
            ?: System.getenv("APPDATA")
                ?.takeIf { it.isNotBlank() }
                ?.let { Path.of(it, configuration.appDataDirectory).toString() }
            ?: Path.of(
                System.getProperty("user.home"),
                if (configuration.isProduction) ".vxbe-production" else ".vxbe-development",
            ).toString()
        // Made absolute and normalized, and created on first access of root, including through any
        // subpath getter below.
        val path = Path.of(platformRoot).toAbsolutePath().normalize()
        Files.createDirectories(path)
        path
    }

    /** Creates the data root if it is missing (resolving [root] already does so once). */
    fun ensureExists() {
        Files.createDirectories(root)
    }

    /**
     * Subpath getters only resolve a path and create nothing on disk, so callers must create these
     * folders themselves.
     */
    val retryRoot: Path
        get() = root.resolve("client-retry")

    val preparedVisualRoot: Path
        get() = root.resolve("prepared-images")

    val preparedAttachmentRoot: Path
        get() = root.resolve("prepared-files")

    val threadMediaRoot: Path
        get() = root.resolve("thread-media")

    val speechRoot: Path
        get() = root.resolve("speech")

    val productTelemetryRoot: Path
        get() = root.resolve("product-telemetry")

    val memoryCacheRoot: Path
        get() = root.resolve("memory-cache")
}
