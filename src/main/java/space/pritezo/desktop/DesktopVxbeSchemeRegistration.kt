/*
 * Registers a vxbe URL scheme in the Windows registry so that opening a vxbe link runs a forwarder
 * script through wscript. The keys are rewritten only when the stored command or display name
 * differs.
 */
package space.pritezo.desktop

import java.nio.file.Path

internal class DesktopVxbeSchemeRegistration(
    private val registry: WindowsRegistryStringValues,
    private val isWindows: Boolean = (System.getProperty("os.name") ?: "").startsWith("Windows"),
) {
    /**
     * Returns true only when it wrote the keys. On other systems it returns false and leaves the
     * registry untouched.
     */
    fun ensureRegistered(forwarderScriptPath: Path): Boolean {
        if (!isWindows) return false
        val command = launchCommand(forwarderScriptPath.toString())
        val registrationCurrent =
            registry.readDefaultValue(COMMAND_KEY_PATH) == command &&
                registry.readDefaultValue(SCHEME_KEY_PATH) == PROTOCOL_DISPLAY_NAME
        if (!registrationCurrent) {
            registry.writeDefaultValue(SCHEME_KEY_PATH, PROTOCOL_DISPLAY_NAME)
            // Windows treats a key with an empty "URL Protocol" value as a URL scheme handler.
            registry.writeNamedValue(SCHEME_KEY_PATH, "URL Protocol", "")
            registry.writeDefaultValue(COMMAND_KEY_PATH, command)
        }
        return !registrationCurrent
    }

    companion object {
        const val SCHEME_KEY_PATH = "Software\\Classes\\vxbe"
        const val COMMAND_KEY_PATH = "Software\\Classes\\vxbe\\shell\\open\\command"
        const val PROTOCOL_DISPLAY_NAME = "URL:Vxbe Protocol"

        /**
         * Windows replaces %1 with the opened URL, and //B runs the script in batch mode.
         */
        fun launchCommand(forwarderScriptPath: String): String =
            "wscript.exe //B \"$forwarderScriptPath\" \"%1\""
    }
}
