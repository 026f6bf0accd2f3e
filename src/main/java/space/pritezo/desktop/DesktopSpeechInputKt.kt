/*
 * Turns speech and microphone failures into short failure codes and user-facing messages, merges
 * dictated text into a draft, and opens a microphone capture line. Exceptions thrown while opening
 * the line carry message keys that desktopSpeechFailureCode maps to codes, and
 * desktopVoiceInputUnavailableCopy maps those codes to one of two messages, so the three functions
 * rely on the shared code constants below staying in step.
 */
@file:JvmName("DesktopSpeechInputKt")

package space.pritezo.desktop

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine

const val WHISPER_SAMPLE_RATE = 16_000

/**
 * An exact message match wins first, so desktop_microphone_format_unavailable yields
 * microphone_unavailable; any other desktop_microphone_ message, such as the target-line check
 * below, yields microphone_capture_failed; a null or unknown message yields transcription_failed.
 */
internal fun desktopSpeechFailureCode(failure: Exception): String =
    DESKTOP_SPEECH_FAILURE_CODES[failure.message]
        ?: if (failure.message?.startsWith("desktop_microphone_") == true) {
            FAILURE_CODE_MICROPHONE_CAPTURE_FAILED
        } else {
            "transcription_failed"
        }

// Users get one clear recovery, not an engine-specific story.
internal fun desktopVoiceInputUnavailableCopy(failureCode: String?): String =
    if (failureCode in DESKTOP_MICROPHONE_FAILURE_CODES) {
        DesktopSpeechInputCopy.MICROPHONE_UNAVAILABLE
    } else {
        // Null, transcription and model failure codes all land here.
        DesktopSpeechInputCopy.SPEECH_UNAVAILABLE
    }

// Dictation augments the current request instead of replacing text the person is reviewing.
fun desktopMergeTranscript(
    draft: String,
    transcript: String
): String {
    // Only trailing space is trimmed from the draft, so its leading indentation survives; draft
    // "Fix it  " and transcript " now " give "Fix it now", and two blank inputs give an empty
    // string.
    val existingDraft = draft.trimEnd()
    val spokenTranscript = transcript.trim()
    return when {
        existingDraft.isEmpty() -> spokenTranscript
        spokenTranscript.isEmpty() -> existingDraft
        else -> "$existingDraft $spokenTranscript"
    }
}

internal fun openSupportedDesktopCaptureLine(): DesktopCaptureLine {
    // Formats are tried in list order, so 16 kHz mono is chosen whenever the device supports it;
    // if none is supported, the thrown IllegalStateException carries a key that maps to
    // microphone_unavailable.
    val captureFormat =
        DESKTOP_CAPTURE_FORMATS.firstOrNull { candidate ->
            AudioSystem.isLineSupported(DataLine.Info(TargetDataLine::class.java, candidate))
        } ?: error("desktop_microphone_format_unavailable")
    val captureLine =
        AudioSystem.getLine(DataLine.Info(TargetDataLine::class.java, captureFormat))
    // getLine does not open the line, so it must still be opened with the returned format; a
    // failed check maps to microphone_capture_failed through its prefix.
    check(captureLine is TargetDataLine) { "desktop_microphone_target_line_expected" }
    return DesktopCaptureLine(line = captureLine, format = captureFormat)
}

private const val MILLIS_PER_SECOND = 1_000L
private const val END_OF_CAPTURE = -1
private const val WINDOWS_PER_SECOND = 50
internal const val NANOS_PER_MILLISECOND = 1_000_000L
private const val TELEMETRY_STAGE_RECORDING = "recording"
private const val TELEMETRY_STAGE_TRANSCRIPTION = "transcription"
private const val TELEMETRY_OUTCOME_COMPLETED = "completed"
private const val TELEMETRY_OUTCOME_CANCELLED = "cancelled"
private const val TELEMETRY_OUTCOME_FAILED = "failed"
private const val TELEMETRY_MODEL_BASE_MULTILINGUAL = "base_multilingual"
private const val TELEMETRY_ACCELERATION_CPU = "cpu"
private const val FAILURE_CODE_MICROPHONE_UNAVAILABLE = "microphone_unavailable"
private const val FAILURE_CODE_MICROPHONE_CAPTURE_FAILED = "microphone_capture_failed"
private val DESKTOP_SPEECH_FAILURE_CODES =
    mapOf(
        "desktop_speech_model_missing" to "model_unavailable",
        "desktop_speech_model_integrity_failed" to "model_integrity_failed",
        "desktop_speech_native_engine_unavailable" to "native_engine_unavailable",
        "desktop_microphone_format_unavailable" to FAILURE_CODE_MICROPHONE_UNAVAILABLE
    )
private val DESKTOP_MICROPHONE_FAILURE_CODES =
    setOf(
        FAILURE_CODE_MICROPHONE_UNAVAILABLE,
        FAILURE_CODE_MICROPHONE_CAPTURE_FAILED
    )

private const val NO_SPEECH_FEEDBACK_MILLIS = 1_800L

// Prefer Whisper's native rate, then fall back to common capture formats.
private val DESKTOP_CAPTURE_FORMATS =
    listOf(
        AudioFormat(WHISPER_SAMPLE_RATE.toFloat(), 16, 1, true, false),
        AudioFormat(48_000f, 16, 1, true, false),
        AudioFormat(44_100f, 16, 1, true, false),
        AudioFormat(32_000f, 16, 1, true, false),
        AudioFormat(24_000f, 16, 1, true, false),
        AudioFormat(22_050f, 16, 1, true, false),
        AudioFormat(48_000f, 16, 2, true, false),
        AudioFormat(44_100f, 16, 2, true, false)
    )
private const val PCM_16_BITS_PER_SAMPLE = 16
private const val PCM_16_BYTES_PER_SAMPLE = PCM_16_BITS_PER_SAMPLE / 8
/**
 * Dividing a signed 16-bit sample by 32768 scales it into the range -1 to just under 1.
 */
private const val PCM_16_NORMALIZATION_DIVISOR = 32_768f
private const val AUDIO_CAPTURE_BUFFER_BYTES = 8_192
