/*
 * Excludes a window from screen capture on Windows by setting its display affinity through user32.
 * It returns a protection whose release restores the earlier affinity. Non-Windows hosts and
 * windows without a native handle get an inactive protection with a no-op release. The read and
 * write steps are passed in as functions, so the establishing logic itself makes no native calls.
 */
@file:JvmName("DesktopLiveHandoffCaptureProtectionKt")

package space.pritezo.desktop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import java.awt.Window

const val DESKTOP_WINDOW_DISPLAY_AFFINITY_NONE = 0

const val DESKTOP_WINDOW_DISPLAY_AFFINITY_EXCLUDE_FROM_CAPTURE = 0x00000011

fun protectDesktopLiveHandoffWindow(window: Window): DesktopLiveHandoffCaptureProtection {
    // Asks JNA for a handle only on Windows, and turns any lookup failure into null.
    val isWindowsHost = System.getProperty("os.name").startsWith("Windows", ignoreCase = true)
    val windowHandle = if (isWindowsHost) {
        runCatching { Native.getComponentPointer(window) }.getOrNull()
    } else {
        null
    }
    return if (windowHandle != null && windowHandle != Pointer.NULL) {
        protectDesktopLiveHandoffWindowHandle(WinDef.HWND(windowHandle))
    } else {
        DesktopLiveHandoffCaptureProtection(active = false) {}
    }
}

private fun protectDesktopLiveHandoffWindowHandle(windowHandle: WinDef.HWND): DesktopLiveHandoffCaptureProtection =
    establishDesktopLiveHandoffCaptureProtection(
        readCurrentAffinity = { affinity ->
            DesktopLiveHandoffUser32.instance.getWindowDisplayAffinity(windowHandle, affinity) != 0
        },
        writeAffinity = { affinity ->
            DesktopLiveHandoffUser32.instance.setWindowDisplayAffinity(windowHandle, affinity) != 0
        },
    )

fun establishDesktopLiveHandoffCaptureProtection(
    readCurrentAffinity: (IntArray) -> Boolean,
    writeAffinity: (Int) -> Boolean,
): DesktopLiveHandoffCaptureProtection {
    val previousAffinity = IntArray(1)
    // If reading fails or throws, release falls back to NONE instead of the array contents.
    val previousAffinityKnown = runCatching { readCurrentAffinity(previousAffinity) }.getOrDefault(false)
    val protected = runCatching {
        writeAffinity(DESKTOP_WINDOW_DISPLAY_AFFINITY_EXCLUDE_FROM_CAPTURE)
    }.getOrDefault(false)

    return DesktopLiveHandoffCaptureProtection(active = protected) {
        // Nothing is written back when the exclusion was never applied, and failures while
        // restoring are ignored.
        if (protected) {
            val affinityToRestore = if (previousAffinityKnown) {
                previousAffinity.first()
            } else {
                DESKTOP_WINDOW_DISPLAY_AFFINITY_NONE
            }
            runCatching { writeAffinity(affinityToRestore) }
        }
    }
}

// Maps the Kotlin-style method names to the exported user32 function names.
fun desktopCaptureProtectionNativeFunctionName(methodName: String): String = when (methodName) {
    "getWindowDisplayAffinity" -> "GetWindowDisplayAffinity"
    "setWindowDisplayAffinity" -> "SetWindowDisplayAffinity"
    else -> methodName
}
