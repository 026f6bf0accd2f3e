package space.pritezo.desktop

import java.awt.Desktop
import java.net.URI

/** Microsoft Store page of the HEVC video extension. */
const val DESKTOP_HEVC_EXTENSION_STORE_URI = "ms-windows-store://pdp/?productid=9NMZLZ57R3T7"

fun openDesktopHevcExtensionStorePage(): Boolean =
    runCatching {
        // check throws when unsupported, so runCatching reports false instead of propagating.
        check(Desktop.isDesktopSupported())
        Desktop.getDesktop().browse(URI(DESKTOP_HEVC_EXTENSION_STORE_URI))
    }.isSuccess
