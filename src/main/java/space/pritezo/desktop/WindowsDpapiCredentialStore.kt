/*
 * Stores one serialized credential per environment in Java user preferences. The value is
 * encrypted with Windows DPAPI through JNA and kept as Base64 text. Saving encrypts the value and
 * flushes it. Loading reverses both steps, and if either step fails it clears the stored value and
 * returns null.
 */
package space.pritezo.desktop

import com.sun.jna.platform.win32.Crypt32Util

import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.prefs.Preferences

class WindowsDpapiCredentialStore private constructor(
    private val preferences: Preferences,
) : DesktopCredentialStore {
    constructor(
        environment: DesktopEnvironment,
        root: Preferences = Preferences.userRoot(),
    ) : this(root.node("$CREDENTIAL_NODE/${environment.wireValue}"))

    override fun load(): String? {
        val encoded = preferences.get(CREDENTIAL_KEY, null)
        if (encoded.isNullOrBlank()) return null
        return runCatching {
            val encrypted = Base64.getDecoder().decode(encoded)
            val clear = Crypt32Util.cryptUnprotectData(encrypted)
            String(clear, StandardCharsets.UTF_8)
        }.getOrElse {
            clear()
            null
        }
    }

    override fun save(serializedCredential: String) {
        val clear = serializedCredential.toByteArray(StandardCharsets.UTF_8)
        val encrypted = Crypt32Util.cryptProtectData(clear)
        preferences.put(CREDENTIAL_KEY, Base64.getEncoder().encodeToString(encrypted))
        preferences.flush()
    }

    override fun clear() {
        preferences.remove(CREDENTIAL_KEY)
        // Flush errors are ignored here, whereas save lets them propagate.
        runCatching { preferences.flush() }
    }

    private companion object {
        const val CREDENTIAL_NODE = "space/pritezo/desktop/auth"
        const val CREDENTIAL_KEY = "clerk-device-credential"
    }
}
