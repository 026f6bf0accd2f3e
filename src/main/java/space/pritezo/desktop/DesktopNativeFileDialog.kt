/*
 * Forwards open and save requests to one shared DesktopWindowsFileDialog, which returns the chosen
 * path or null.
 */
package space.pritezo.desktop

import java.awt.Component
import java.nio.file.Path

internal object DesktopNativeFileDialog {
    /**
     * The dialog is not built until the first call to any method here, prewarm included.
     */
    private val dialog by lazy { DesktopWindowsFileDialog() }

    fun prewarm() {
        dialog.prewarm()
    }

    fun openFile(parent: Component?, request: DesktopOpenFileDialogRequest): Path? {
        return dialog.openFile(parent, request)
    }

    fun saveFile(parent: Component?, request: DesktopSaveFileDialogRequest): Path? {
        return dialog.saveFile(parent, request)
    }
}
