package space.pritezo.desktop

import androidx.compose.runtime.withFrameNanos

internal suspend fun prepareSpeechRecognizer() {
    // Wait two frames before warming up.
    withFrameNanos { }
    withFrameNanos { }
    // Unlike the other warm-ups, this runs without switching dispatcher, in the caller's context.
    DesktopSpeechInputRuntime.recognizer.prepareForFirstTranscription()
}
