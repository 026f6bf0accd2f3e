/*
 * Reads and writes string values under the current user's registry hive through JNA's
 * Advapi32Util. Reads are lenient and turn any failure into null. Both writers create the key
 * first, so a value can be set even when the key does not exist yet, and they let registry
 * exceptions reach the caller.
 */
package space.pritezo.desktop

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

internal object JnaCurrentUserRegistryStringValues : WindowsRegistryStringValues {
    override fun readDefaultValue(
        keyPath: String,
    ): String? {
        // Any exception from the existence check or the read yields null, so callers cannot tell a
        // missing value from one that could not be read.
        return runCatching {
            // The value is checked before it is read, so an absent value returns null instead of
            // going through the failure path.
            if (Advapi32Util.registryValueExists(
                    WinReg.HKEY_CURRENT_USER,
                    keyPath,
                    "",
                )
            ) {
                Advapi32Util.registryGetStringValue(
                    WinReg.HKEY_CURRENT_USER,
                    keyPath,
                    "",
                )
            } else {
                null
            }
        }.getOrNull()
    }

    override fun writeDefaultValue(
        keyPath: String,
        value: String,
    ) {
        // Creating the key first lets the set succeed on a fresh profile; if the key already
        // exists, creating it again does not fail.
        Advapi32Util.registryCreateKey(
            WinReg.HKEY_CURRENT_USER,
            keyPath,
        )
        Advapi32Util.registrySetStringValue(
            WinReg.HKEY_CURRENT_USER,
            keyPath,
            "",
            value,
        )
    }

    override fun writeNamedValue(
        keyPath: String,
        valueName: String,
        value: String,
    ) {
        Advapi32Util.registryCreateKey(
            WinReg.HKEY_CURRENT_USER,
            keyPath,
        )
        Advapi32Util.registrySetStringValue(
            WinReg.HKEY_CURRENT_USER,
            keyPath,
            valueName,
            value,
        )
    }
}
