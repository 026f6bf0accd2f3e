/*
 * Resolves the deep link files under the app data directory and sets up Windows handling of the
 * vxbe scheme.
 */
package space.pritezo.desktop

import java.nio.file.Path

object DesktopDeepLinkRuntime {
    /**
     * These getters resolve the path on every access, so they follow DesktopAppData.root at call
     * time.
     */
    val channelFile: Path get() = DesktopAppData.root.resolve(DEEP_LINK_DATA_DIRECTORY).resolve("channel.properties")
    val forwarderScriptFile: Path get() = DesktopAppData.root.resolve(DEEP_LINK_DATA_DIRECTORY).resolve("vxbe-deeplink-forwarder.js")
    val launcherRecordFile: Path get() = DesktopAppData.root.resolve(DEEP_LINK_DATA_DIRECTORY).resolve("launcher.properties")

    /**
     * The forwarder script is written before the scheme registration that points at it, and the
     * launcher record is written last.
     */
    fun ensureWindowsRegistration() {
        DesktopDeepLinkForwarderScript.ensureWritten(forwarderScriptFile, channelFile, launcherRecordFile)
        val registration = DesktopVxbeSchemeRegistration(JnaCurrentUserRegistryStringValues)
        registration.ensureRegistered(forwarderScriptFile)
        DesktopPackagedLauncherRecord.recordIfPackaged(launcherRecordFile)
    }
}
