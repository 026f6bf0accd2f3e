/*
 * Copies the bundled Windows x64 speech bridge DLL into a new temporary directory and binds it
 * through JNA. This happens lazily on the first get(), and later calls reuse the same binding.
 */
package space.pritezo.desktop

import com.sun.jna.FunctionMapper
import com.sun.jna.Library
import com.sun.jna.Native
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal object DesktopWhisperNativeLoader {
    private val native: DesktopWhisperNative by lazy {
        val directory = Files.createTempDirectory("vxbe-speech-bridge-").toFile()
        // The directory is registered before the file because deletion on exit runs in reverse
        // order, so the file is removed first and the directory is empty when its turn comes.
        directory.deleteOnExit()
        val nativeFile = directory.resolve("vxbe_speech_bridge.dll")
        nativeFile.deleteOnExit()

        // Copy the bundled DLL from the classpath into the temporary directory.
        (DesktopWhisperNativeLoader::class.java.getResourceAsStream("/space/pritezo/desktop/native/windows-x64/vxbe_speech_bridge.dll")
            ?: error("desktop_speech_bridge_missing"))
            .use { input -> Files.copy(input, nativeFile.toPath(), StandardCopyOption.REPLACE_EXISTING) }

        try {
            Native.load(
                nativeFile.absolutePath,
                DesktopWhisperNative::class.java,
                mapOf(
                    Library.OPTION_STRING_ENCODING to Charsets.UTF_8.name(),
                    Library.OPTION_FUNCTION_MAPPER to FunctionMapper { _, method -> "vxbe_speech_${method.name}" },
                ),
            )
        } catch (exception: UnsatisfiedLinkError) {
            // If initialisation throws here or at the missing-resource check, the lazy value stays
            // unset, so the next get() tries again.
            throw IllegalStateException("desktop_speech_native_engine_unavailable", exception)
        }
    }

    fun get(): DesktopWhisperNative = native
}
