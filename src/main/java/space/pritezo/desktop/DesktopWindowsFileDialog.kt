/*
 * Shows the native Windows open and save dialogs through the bridge and turns their outcome into a
 * path. Both dialog methods pass the request fields as wide strings along with a shared output
 * buffer, and selectedPath maps the returned code to null, a normalized absolute path, or an
 * IllegalStateException.
 */
package space.pritezo.desktop

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import java.awt.Component
import java.nio.file.Path

internal class DesktopWindowsFileDialog(
    private val nativeProvider: () -> DesktopWindowsFileDialogNative = DesktopWindowsFileDialogNativeLoader::get,
    private val ownerWindowPointer: (Component?) -> Pointer? = ::desktopFileDialogOwnerWindowPointer,
) {
    /**
     * Resolved on first use. If the provider throws, Kotlin's lazy caches nothing, so the next
     * access tries to load again.
     */
    private val native by lazy(nativeProvider)

    fun prewarm() {
        // Loads the native bridge early; loading errors are left to the dialog calls.
        try {
            // Reading the property is enough to run the provider. The loader reports link failures
            // as IllegalStateException, so they land in this catch.
            native
        } catch (e: Exception) {
        }
    }

    fun openFile(
        parent: Component?,
        request: DesktopOpenFileDialogRequest,
    ): Path? {
        return selectedPath { output ->
            native.openFile(
                ownerWindow = ownerWindowPointer(parent),
                title = WString(request.title),
                filterLabel = WString(request.filter.label),
                filterPattern = WString(request.filter.pattern),
                selectedPath = output,
                selectedPathCapacity = DESKTOP_FILE_DIALOG_PATH_CAPACITY,
            )
        }
    }

    fun saveFile(
        parent: Component?,
        request: DesktopSaveFileDialogRequest,
    ): Path? {
        return selectedPath { output ->
            native.saveFile(
                ownerWindow = ownerWindowPointer(parent),
                title = WString(request.title),
                filterLabel = WString(request.filter?.label.orEmpty()),
                filterPattern = WString(request.filter?.pattern.orEmpty()),
                defaultFileName = WString(request.defaultFileName),
                defaultExtension = WString(request.defaultExtension.orEmpty().trimStart('.')),
                selectedPath = output,
                selectedPathCapacity = DESKTOP_FILE_DIALOG_PATH_CAPACITY,
            )
        }
    }

    private fun selectedPath(showDialog: (Pointer) -> Int): Path? {
        // The buffer holds DESKTOP_FILE_DIALOG_PATH_CAPACITY wide characters, which is 32768 × 2 =
        // 65536 bytes on Windows, and use frees it after the path is read.
        return Memory(DESKTOP_FILE_DIALOG_PATH_CAPACITY.toLong() * Native.WCHAR_SIZE).use { output ->
            when (showDialog(output)) {
                DESKTOP_FILE_DIALOG_CANCELLED -> null
                DESKTOP_FILE_DIALOG_SELECTED -> {
                    val selected = output.getWideString(0)
                    // A success code with a blank buffer counts as a failure.
                    check(selected.isNotBlank()) { DESKTOP_FILE_DIALOG_FAILURE }
                    Path.of(selected).toAbsolutePath().normalize()
                }
                else -> error(DESKTOP_FILE_DIALOG_FAILURE)
            }
        }
    }
}
