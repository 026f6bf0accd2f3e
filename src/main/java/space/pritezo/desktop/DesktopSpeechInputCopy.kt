/*
 * Holds the fixed user-facing strings for voice input actions, progress states and failures;
 * desktopVoiceInputUnavailableCopy picks between the two unavailability messages.
 */
package space.pritezo.desktop

object DesktopSpeechInputCopy {
    const val START_ACTION = "Talk to Buddy"
    const val FINISH_ACTION = "Finish recording"
    const val CANCEL_ACTION = "Cancel transcription"
    const val LISTENING = "Listening..."
    const val TRANSCRIBING = "Putting that into words..."
    const val MICROPHONE_UNAVAILABLE =
        "The microphone couldn't be used. Check Windows microphone access and try again."
    const val SPEECH_UNAVAILABLE =
        "Voice input isn't ready on this computer yet."
    const val NO_SPEECH = "No speech came through. Try again when you're ready."
    const val UNAVAILABLE_ACTION = "Voice input unavailable"
}
