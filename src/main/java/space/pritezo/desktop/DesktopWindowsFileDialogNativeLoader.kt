/*
 * Extracts the bridge library from the classpath into a fresh temporary directory and loads it
 * once. A function mapper renames the interface methods to the bridge's exported symbols.
 */
package space.pritezo.desktop

import com.sun.jna.FunctionMapper
import com.sun.jna.Library
import com.sun.jna.Native
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal object DesktopWindowsFileDialogNativeLoader {
    private val native by lazy {
        val directory =
            Files.createTempDirectory("vxbe-file-dialog-bridge-").toFile().apply {
                // Registered before the file because deleteOnExit removes paths in reverse order,
                // so the file is deleted first and the directory is empty when its turn comes.
                deleteOnExit()
            }
        val nativeFile =
            File(directory, DESKTOP_FILE_DIALOG_BRIDGE_FILE_NAME).apply {
                deleteOnExit()
            }
        DesktopWindowsFileDialogNativeLoader::class.java
            .getResourceAsStream(DESKTOP_FILE_DIALOG_BRIDGE_RESOURCE_PATH)
            ?.use { input ->
                Files.copy(input, nativeFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            ?: error("desktop_file_dialog_bridge_missing")
        try {
            Native.load(
                nativeFile.absolutePath,
                DesktopWindowsFileDialogNative::class.java,
                mapOf(Library.OPTION_FUNCTION_MAPPER to FunctionMapper { _, method ->
                    desktopWindowsFileDialogNativeFunctionName(method.name)
                }),
            )
        } catch (failure: UnsatisfiedLinkError) {
            // Wrapped so that a library which cannot be linked surfaces as an
            // IllegalStateException, like the missing-resource case above.
            throw IllegalStateException("desktop_file_dialog_native_unavailable", failure)
        }
    }

    fun get(): DesktopWindowsFileDialogNative = native
}
