package space.pritezo.desktop

import kotlin.text.Charsets

internal const val DEEP_LINK_DATA_DIRECTORY = "deeplink"

/**
 * The forwarder script reads this record as Unicode text, hence the UTF-16LE encoding with a byte
 * order mark.
 */
fun desktopPackagedLauncherRecordBytes(command: String): ByteArray {
    val contents = "executable=$command\n"
    // UTF-16LE byte order mark followed by the record text
    return byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + contents.toByteArray(Charsets.UTF_16LE)
}
