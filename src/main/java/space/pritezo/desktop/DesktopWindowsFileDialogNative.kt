/*
 * Declares the bridge's two dialog calls as a JNA interface. Each call writes the chosen path into
 * the caller's buffer, limited by the given capacity in wide characters, and returns a result
 * code.
 */
package space.pritezo.desktop

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.WString

internal interface DesktopWindowsFileDialogNative : Library {
    fun openFile(
        ownerWindow: Pointer?,
        title: WString,
        filterLabel: WString,
        filterPattern: WString,
        selectedPath: Pointer,
        selectedPathCapacity: Int,
    ): Int

    fun saveFile(
        ownerWindow: Pointer?,
        title: WString,
        filterLabel: WString,
        filterPattern: WString,
        defaultFileName: WString,
        defaultExtension: WString,
        selectedPath: Pointer,
        selectedPathCapacity: Int,
    ): Int
}
