/*
 * Extracts the bridge library from resources into a fresh temp directory and loads it through JNA
 * once, on the first get() call. Each interface method name is mapped through
 * desktopBrowserWebView2NativeFunctionName.
 */
package space.pritezo.desktop

import com.sun.jna.FunctionMapper
import com.sun.jna.Native
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal object DesktopBrowserWebView2NativeLoader {
    private val native: DesktopBrowserWebView2Native by lazy {
        val directory = Files.createTempDirectory("vxbe-webview2-bridge-").toFile()
        directory.deleteOnExit()
        // deleteOnExit removes paths in reverse order of registration. Registering the library
        // after its directory therefore deletes the file first, which leaves the directory empty
        // so it can be deleted.
        val library = directory.resolve(DESKTOP_BROWSER_WEB_VIEW_2_BRIDGE_FILE_NAME)
        library.deleteOnExit()
        DesktopBrowserWebView2NativeLoader::class.java
            .getResourceAsStream(DESKTOP_BROWSER_WEB_VIEW_2_BRIDGE_RESOURCE_PATH)
            ?.use { input -> Files.copy(input, library.toPath(), StandardCopyOption.REPLACE_EXISTING) }
            ?: error("desktop_browser_bridge_missing")
        Native.load(
            library.absolutePath,
            DesktopBrowserWebView2Native::class.java,
            mapOf("function-mapper" to FunctionMapper { _, method ->
                desktopBrowserWebView2NativeFunctionName(method.name)
            }),
        )
    }

    fun get(): DesktopBrowserWebView2Native = native
}
