/*
 * Represents the stages of desktop voice input: idle, recording, transcribing, and three end
 * states that carry either a transcript or a message.
 */
package space.pritezo.desktop

internal sealed interface DesktopVoiceInputState {
    data object Idle : DesktopVoiceInputState
    data object Recording : DesktopVoiceInputState
    data object Transcribing : DesktopVoiceInputState
    data class Completed(val transcript: String) : DesktopVoiceInputState
    data class NoSpeech(val message: String) : DesktopVoiceInputState
    data class Unavailable(val message: String) : DesktopVoiceInputState
}
