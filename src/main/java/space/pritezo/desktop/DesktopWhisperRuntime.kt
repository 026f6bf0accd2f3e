/*
 * Defines the bridge status codes, the resource paths and the expected model checksum. It also
 * adds a streaming SHA-256 check for a file and a null-tolerant UTF-8 reader for native strings.
 */
package space.pritezo.desktop

import com.sun.jna.Pointer
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Locale

internal const val DESKTOP_WHISPER_SUCCESS = 0

internal const val DESKTOP_WHISPER_CANCELLED = 1

private const val DESKTOP_WHISPER_BRIDGE_FILE_NAME = "vxbe_speech_bridge.dll"

private const val DESKTOP_WHISPER_MODEL_FILE_NAME = "ggml-base-q5_1.bin"

private const val DESKTOP_WHISPER_MODEL_SHA256 = "422f1ae452ade6f30a004d7e5c6a43195e4433bc370bf23fac9cc591f01a8898"

private const val DESKTOP_WHISPER_BRIDGE_RESOURCE_PATH = "/space/pritezo/desktop/native/windows-x64/$DESKTOP_WHISPER_BRIDGE_FILE_NAME"

private const val DESKTOP_WHISPER_MODEL_RESOURCE_PATH = "/space/pritezo/desktop/speech/$DESKTOP_WHISPER_MODEL_FILE_NAME"

private const val FILE_DIGEST_BUFFER_BYTES = 65_536

/**
 * Returns false for a missing or non-regular path, and runCatching turns any read or hashing
 * failure into false as well.
 */
internal fun Path.hasSha256(expected: String): Boolean = Files.isRegularFile(this) && runCatching {
    Files.newInputStream(this).use { stream ->
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(FILE_DIGEST_BUFFER_BYTES)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        // Each byte becomes two lowercase hex digits, so -1 prints as ff, and the comparison
        // ignores case.
        digest.digest().joinToString(separator = "") { byte -> "%02x".format(Locale.ROOT, byte) }
            .equals(expected, ignoreCase = true)
    }
}.getOrDefault(false)

/**
 * A null pointer gives an empty string.
 */
internal fun Pointer?.readUtf8(): String = this?.getString(0, Charsets.UTF_8.name()).orEmpty()
