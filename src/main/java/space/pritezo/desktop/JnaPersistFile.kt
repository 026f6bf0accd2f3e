/*
 * Wraps a raw persist-file COM interface pointer so a shortcut file can be loaded and saved by
 * calling vtable slots directly through JNA. Both methods pass the path as a wide string and
 * return the HRESULT unchecked, leaving the check to the caller.
 */
package space.pritezo.desktop

import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.COM.Unknown
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT

internal class JnaPersistFile(
    pointer: Pointer,
) : Unknown(pointer) {
    fun load(
        path: String,
        storageMode: Int,
    ): WinNT.HRESULT {
        return invokeResult(
            methodIndex = PERSIST_FILE_LOAD_INDEX,
            WString(path),
            storageMode,
        )
    }

    fun save(
        path: String,
    ): WinNT.HRESULT {
        // BOOL true makes the saved path the object's current file.
        return invokeResult(
            methodIndex = PERSIST_FILE_SAVE_INDEX,
            WString(path),
            WinDef.BOOL(true),
        )
    }

    private fun invokeResult(
        methodIndex: Int,
        vararg arguments: Any,
    ): WinNT.HRESULT {
        // The object's own pointer goes first as the implicit this argument. Any result that is
        // not an HRESULT raises IllegalStateException.
        return _invokeNativeObject(
            methodIndex,
            arrayOf(pointer, *arguments),
            WinNT.HRESULT::class.java,
        ) as? WinNT.HRESULT ?: error("windows_persist_file_hresult_expected")
    }
}
