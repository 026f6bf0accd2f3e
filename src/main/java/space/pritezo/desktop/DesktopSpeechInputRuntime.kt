/*
 * Builds the Whisper-backed recognizer lazily on first access, then reuses that instance.
 */
package space.pritezo.desktop

object DesktopSpeechInputRuntime {
    val recognizer: DesktopSpeechRecognizer by lazy { DesktopWhisperSpeechRecognizer() }
}
