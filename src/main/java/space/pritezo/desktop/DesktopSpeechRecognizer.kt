/*
 * Recognizer contract: optional warm-up, transcribing float samples to text, and cancelling.
 */
package space.pritezo.desktop

interface DesktopSpeechRecognizer {
    suspend fun prepareForFirstTranscription() {}

    suspend fun transcribe(samples: FloatArray): String

    fun cancel()
}
