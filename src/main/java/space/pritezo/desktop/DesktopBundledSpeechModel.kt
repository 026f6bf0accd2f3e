/*
 * Copies a bundled speech model resource into a directory and returns its path, reusing an
 * existing file whose SHA-256 already matches.
 */
package space.pritezo.desktop

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class DesktopBundledSpeechModel(
    private val destinationRoot: Path,
    private val fileName: String,
    private val expectedSha256: String,
    private val openResource: () -> InputStream?,
) {
    /**
     * Synchronized on this instance, so a second concurrent caller waits and then returns early
     * once the file is in place.
     */
    @Synchronized
    fun ensureAvailable(): Path {
        Files.createDirectories(destinationRoot)
        val destination = destinationRoot.resolve(fileName)
        if (destination.hasSha256(expectedSha256)) return destination
        // The model is copied to a temporary file first so that only a verified copy replaces the destination.
        val temporary = Files.createTempFile(destinationRoot, ".vxbe-speech-model-", ".partial")
        return try {
            // A missing resource throws IllegalStateException, and the finally block still removes
            // the temporary file.
            checkNotNull(openResource()) { "desktop_speech_model_resource_missing" }
                .use { input -> Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING) }
            check(temporary.hasSha256(expectedSha256)) { "desktop_speech_model_integrity_failed" }
            desktopReplaceFile(temporary, destination)
            destination
        } finally {
            // Also runs on success, and deleteIfExists does not fail if the file is already gone.
            Files.deleteIfExists(temporary)
        }
    }
}
