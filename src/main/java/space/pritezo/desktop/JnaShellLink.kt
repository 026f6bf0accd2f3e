/*
 * Wraps a shell-link COM interface pointer and calls its getters and setters by vtable slot index
 * through JNA. Getters let the native call fill a freshly allocated native buffer and read it back
 * as a UTF-16 string. Setters pass wide strings. Every call's HRESULT goes through
 * COMUtils.checkRC, so a failure throws rather than returning partial data.
 */
package space.pritezo.desktop

import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.COM.COMUtils
import com.sun.jna.platform.win32.COM.Unknown
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference

internal class JnaShellLink(
    pointer: Pointer,
) : Unknown(pointer) {
    fun targetPath(): String {
        // SLGP_RAWPATH returns the path as stored, without expanding environment variables.
        // Pointer.NULL skips the find-data output. WINDOWS_PATH_CHARACTER_CAPACITY must not exceed
        // the buffer's 32768 characters.
        return wideStringResult { buffer ->
            invokeResult(
                methodIndex = SHELL_LINK_GET_PATH_INDEX,
                buffer,
                WINDOWS_PATH_CHARACTER_CAPACITY,
                Pointer.NULL,
                SLGP_RAWPATH,
            )
        }
    }

    fun workingDirectory(): String {
        return wideStringResult { buffer ->
            invokeResult(
                methodIndex = SHELL_LINK_GET_WORKING_DIRECTORY_INDEX,
                buffer,
                WINDOWS_PATH_CHARACTER_CAPACITY,
            )
        }
    }

    fun iconLocation(): Pair<String, Int> {
        // use frees the native buffer when the block exits, even on a throw.
        wideStringBuffer().use { buffer ->
            val iconIndex = IntByReference()
            COMUtils.checkRC(
                invokeResult(
                    methodIndex = SHELL_LINK_GET_ICON_LOCATION_INDEX,
                    buffer,
                    WINDOWS_PATH_CHARACTER_CAPACITY,
                    iconIndex,
                ),
            )
            // The string and index are read before the buffer is freed. The index arrives through
            // the IntByReference out parameter.
            return buffer.getWideString(0L) to iconIndex.value
        }
    }

    fun setTargetPath(
        path: String,
    ) {
        COMUtils.checkRC(
            invokeResult(
                methodIndex = SHELL_LINK_SET_PATH_INDEX,
                WString(path),
            ),
        )
    }

    fun setWorkingDirectory(
        path: String,
    ) {
        COMUtils.checkRC(
            invokeResult(
                methodIndex = SHELL_LINK_SET_WORKING_DIRECTORY_INDEX,
                WString(path),
            ),
        )
    }

    /**
     * The index is passed through unchanged; retarget supplies the previous record's index.
     */
    fun setIconLocation(
        path: String,
        index: Int,
    ) {
        COMUtils.checkRC(
            invokeResult(
                methodIndex = SHELL_LINK_SET_ICON_LOCATION_INDEX,
                WString(path),
                index,
            ),
        )
    }

    private fun wideStringResult(
        operation: (Memory) -> WinNT.HRESULT,
    ): String {
        // The same allocate, check, read and free pattern as iconIndex, for getters that return
        // only a string.
        return wideStringBuffer().use { buffer ->
            COMUtils.checkRC(operation(buffer))
            buffer.getWideString(0L)
        }
    }

    // Room for 32768 UTF-16 characters.
    private fun wideStringBuffer(): Memory {
        return Memory(65_536L)
    }

    private fun invokeResult(
        methodIndex: Int,
        vararg arguments: Any,
    ): WinNT.HRESULT {
        // The interface pointer is passed as the first native argument, ahead of the caller's
        // arguments.
        return _invokeNativeObject(
            methodIndex,
            arrayOf(pointer, *arguments),
            WinNT.HRESULT::class.java,
        ) as? WinNT.HRESULT ?: error("windows_shell_link_hresult_expected")
    }
}
