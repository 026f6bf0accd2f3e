package space.pritezo.desktop

import com.sun.jna.FunctionMapper
import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/** Exposes only the two user32 symbols that are needed. */
internal interface DesktopLiveHandoffUser32 : StdCallLibrary {
    /**
     * The affinity is written into affinity[0], so pass a one-element array. A nonzero return
     * means success.
     */
    fun getWindowDisplayAffinity(window: WinDef.HWND, affinity: IntArray): Int

    fun setWindowDisplayAffinity(window: WinDef.HWND, affinity: Int): Int

    companion object {
        /**
         * Loaded once per process. The custom mapper replaces the default name mapping, so calls
         * resolve through desktopCaptureProtectionNativeFunctionName.
         */
        val instance: DesktopLiveHandoffUser32 =
            Native.load(
                "user32",
                DesktopLiveHandoffUser32::class.java,
                W32APIOptions.DEFAULT_OPTIONS.toMutableMap().apply {
                    // Maps the interface method names to the native export names
                    this["function-mapper"] = FunctionMapper { _, method ->
                        desktopCaptureProtectionNativeFunctionName(method.name)
                    }
                },
            )
    }
}
