/*
 * Gathers the constants and helpers that the dialog wrapper and its loader share: result codes,
 * buffer size, failure text, the bridge's resource location, symbol-name mapping and owner-window
 * lookup.
 */
@file:JvmName("DesktopWindowsFileDialogKt")

package space.pritezo.desktop

import com.sun.jna.Native
import com.sun.jna.Pointer
import java.awt.Component
import java.awt.Window

internal const val DESKTOP_FILE_DIALOG_CANCELLED = 0
internal const val DESKTOP_FILE_DIALOG_SELECTED = 1
internal const val DESKTOP_FILE_DIALOG_FAILED = -1

internal const val DESKTOP_FILE_DIALOG_PATH_CAPACITY = 32 * 1024
internal const val DESKTOP_FILE_DIALOG_FAILURE = "desktop_native_file_dialog_failed"
internal const val DESKTOP_FILE_DIALOG_BRIDGE_FILE_NAME = "vxbe_file_dialog_bridge.dll"
internal const val DESKTOP_FILE_DIALOG_BRIDGE_RESOURCE_PATH =
    "/space/pritezo/desktop/native/windows-x64/$DESKTOP_FILE_DIALOG_BRIDGE_FILE_NAME"

/**
 * Gives the exported bridge symbol for an interface method name. Any other name passes through
 * unchanged.
 */
internal fun desktopWindowsFileDialogNativeFunctionName(methodName: String): String {
    return when (methodName) {
        "openFile" -> "vxbe_file_dialog_open_file"
        "saveFile" -> "vxbe_file_dialog_save_file"
        else -> methodName
    }
}

/**
 * Gives the native handle of the dialog owner, using the window lookup for a Window and the
 * component lookup for any other component.
 */
internal fun desktopFileDialogOwnerWindowPointer(parent: Component?): Pointer? {
    return when (parent) {
        null -> null
        is Window -> Native.getWindowPointer(parent)
        else -> Native.getComponentPointer(parent)
    }
}
