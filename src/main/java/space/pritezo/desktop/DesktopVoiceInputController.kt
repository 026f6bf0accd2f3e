/*
 * Runs one voice input cycle and publishes it through a StateFlow. startRecording starts the
 * recorder. finishRecording launches a coroutine that stops the recorder, screens the samples for
 * speech-like energy, transcribes them and sets a terminal state. Normally the state moves Idle,
 * then Recording, then Transcribing, then Completed, NoSpeech or Unavailable; a failed recorder
 * start goes straight from Idle to Unavailable. The state returns to Idle through
 * acknowledgeResult, cancel, dispose or the NoSpeech timer. Telemetry is captured at each stage,
 * and activeAudioDurationMs carries the recorded length into later failure and cancellation
 * events.
 */
package space.pritezo.desktop

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import space.pritezo.app.telemetry.DesktopSpeechTelemetryPayloadDto

/**
 * elapsedMillis defaults to a monotonic millisecond clock and is read only to measure recognizer
 * latency.
 */
internal class DesktopVoiceInputController(
    private val scope: CoroutineScope,
    private val recorder: DesktopAudioRecorder,
    private val recognizer: DesktopSpeechRecognizer,
    private val telemetry: DesktopSpeechTelemetry = DesktopSpeechTelemetry {},
    private val elapsedMillis: () -> Long = { System.nanoTime() / NANOS_PER_MILLISECOND },
) {
    private val mutableState = MutableStateFlow<DesktopVoiceInputState>(DesktopVoiceInputState.Idle)
    private var transcriptionJob: Job? = null
    // Once true, startRecording, finishRecording, cancel and dispose all return immediately.
    private var disposed = false
    // Stays null until recorder.stop returns, so its nullness tells failure telemetry whether
    // recording or transcription failed.
    private var activeAudioDurationMs: Long? = null

    val state: StateFlow<DesktopVoiceInputState> = mutableState.asStateFlow()

    fun startRecording() {
        if (!disposed && !blocksRecordingStart(mutableState.value)) {
            // Cancelling the previous job also stops a pending NoSpeech auto-reset delay.
            transcriptionJob?.cancel()
            transcriptionJob = null
            activeAudioDurationMs = null
            // A throwing recorder.start leaves the state Unavailable, which blocks further starts
            // until acknowledgeResult clears it.
            mutableState.value = try {
                recorder.start()
                DesktopVoiceInputState.Recording
            } catch (_: Exception) {
                DesktopVoiceInputState.Unavailable(
                    "The microphone couldn't be used. Check Windows microphone access and try again.",
                )
            }
        }
    }

    fun finishRecording() {
        // A second call finds Transcribing and is ignored, so only one transcription job is
        // launched per recording.
        if (disposed || mutableState.value !is DesktopVoiceInputState.Recording) return
        mutableState.value = DesktopVoiceInputState.Transcribing
        transcriptionJob = scope.launch { transcribeAndPublish() }
    }

    private suspend fun transcribeAndPublish() {
        try {
            publishTranscript(transcribeRecordedAudio())
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            publishTranscriptionFailure(failure)
        }
    }

    private suspend fun publishTranscript(transcript: String) {
        // If cancel or dispose moved the state away while the recognizer ran, the result is
        // dropped.
        if (mutableState.value !is DesktopVoiceInputState.Transcribing) return
        val terminalState = transcript.toVoiceInputState()
        mutableState.value = terminalState
        if (terminalState is DesktopVoiceInputState.NoSpeech) {
            // After 1,800 ms the state returns to Idle only if it still holds this NoSpeech value
            // and no new recording replaced it.
            delay(NoSpeechAutoResetDelayMs)
            if (mutableState.value == terminalState) {
                mutableState.value = DesktopVoiceInputState.Idle
            }
        }
    }

    private fun publishTranscriptionFailure(failure: Exception) {
        val failureCode = desktopSpeechFailureCode(failure)
        telemetry.capture(
            DesktopSpeechTelemetryPayloadDto(
                stage = if (activeAudioDurationMs == null) "recording" else "transcription",
                outcome = "failed",
                audioDurationMs = activeAudioDurationMs,
                failureCode = failureCode,
            ),
        )
        // Only a live Transcribing state is overwritten, so a failure arriving after a cancel
        // leaves Idle in place.
        if (mutableState.value is DesktopVoiceInputState.Transcribing) {
            mutableState.value = DesktopVoiceInputState.Unavailable(
                desktopVoiceInputUnavailableCopy(failureCode),
            )
        }
    }

    private suspend fun transcribeRecordedAudio(): String {
        // The duration is stored first so any later failure or cancellation event can report it.
        val audio = recorder.stop().also { activeAudioDurationMs = it.durationMillis }
        telemetry.capture(
            DesktopSpeechTelemetryPayloadDto(stage = "recording", outcome = "completed", audioDurationMs = audio.durationMillis),
        )
        val samples = audio.toWhisperSamples()
        // Low-energy audio skips the recognizer, and the empty string becomes NoSpeech in
        // publishTranscript.
        if (!DesktopSpeechQualification.hasSpeechLikeEnergy(samples)) {
            telemetry.capture(
                DesktopSpeechTelemetryPayloadDto(
                    stage = "transcription",
                    outcome = "failed",
                    audioDurationMs = audio.durationMillis,
                    failureCode = "no_speech_detected",
                ),
            )
            return ""
        }
        val startedAt = elapsedMillis()
        val transcript = recognizer.transcribe(samples).trim()
        // Clamping keeps latency at zero or above even if an injected clock goes backwards.
        val latencyMs = (elapsedMillis() - startedAt).coerceAtLeast(0L)
        val completedWithText = transcript.isNotBlank()
        // Latency, model and acceleration are reported only for a non-blank transcript, and
        // failureCode only for a blank one.
        telemetry.capture(
            DesktopSpeechTelemetryPayloadDto(
                stage = "transcription",
                outcome = if (completedWithText) "completed" else "failed",
                audioDurationMs = audio.durationMillis,
                latencyMs = latencyMs.takeIf { completedWithText },
                modelClass = "base_multilingual".takeIf { completedWithText },
                acceleration = "cpu".takeIf { completedWithText },
                failureCode = "empty_result".takeIf { !completedWithText },
            ),
        )
        return transcript
    }

    private fun String.toVoiceInputState(): DesktopVoiceInputState =
        if (isBlank()) {
            DesktopVoiceInputState.NoSpeech("No speech came through. Try again when you're ready.")
        } else {
            DesktopVoiceInputState.Completed(this)
        }

    // Unavailable blocks a start until acknowledged, while Recording and Transcribing block a
    // second, overlapping capture.
    private fun blocksRecordingStart(state: DesktopVoiceInputState): Boolean = when (state) {
        DesktopVoiceInputState.Idle,
        is DesktopVoiceInputState.Completed,
        is DesktopVoiceInputState.NoSpeech,
        -> false
        DesktopVoiceInputState.Recording,
        is DesktopVoiceInputState.Unavailable,
        DesktopVoiceInputState.Transcribing,
        -> true
    }

    fun cancel() {
        if (disposed) return
        cancelCapture(resetState = true)
    }

    fun acknowledgeResult() {
        // Only Completed emits the applied event; Unavailable is cleared silently and NoSpeech is
        // left to its timer.
        if (mutableState.value is DesktopVoiceInputState.Completed) {
            telemetry.capture(DesktopSpeechTelemetryPayloadDto(stage = "result", outcome = "applied"))
        }
        if (
            mutableState.value is DesktopVoiceInputState.Completed ||
            mutableState.value is DesktopVoiceInputState.Unavailable
        ) {
            activeAudioDurationMs = null
            mutableState.value = DesktopVoiceInputState.Idle
        }
    }

    fun dispose() {
        if (disposed) return
        // Recognizer errors are swallowed here, unlike in cancelCapture, and no cancellation
        // telemetry is emitted.
        runCatching { recognizer.cancel() }
        transcriptionJob?.cancel()
        transcriptionJob = null
        mutableState.value = DesktopVoiceInputState.Idle
        disposed = true
        // The recorder is closed last, after the job is cancelled and the state reset.
        recorder.close()
    }

    private fun cancelCapture(resetState: Boolean) {
        val previousState = mutableState.value
        // Telemetry is captured first, so it reflects the state at the moment of cancelling.
        if (previousState is DesktopVoiceInputState.Recording) {
            telemetry.capture(DesktopSpeechTelemetryPayloadDto(stage = "recording", outcome = "cancelled"))
        } else if (previousState is DesktopVoiceInputState.Transcribing) {
            telemetry.capture(
                DesktopSpeechTelemetryPayloadDto(
                    stage = "transcription",
                    outcome = "cancelled",
                    audioDurationMs = activeAudioDurationMs,
                ),
            )
        }
        recorder.cancel()
        // A recognizer cancel failure is reported, but the cleanup below still runs.
        try {
            recognizer.cancel()
        } catch (failure: Exception) {
            publishCancellationFailure(failure)
        }
        transcriptionJob?.cancel()
        transcriptionJob = null
        // The duration is cleared only after publishCancellationFailure has read it.
        activeAudioDurationMs = null
        if (resetState) mutableState.value = DesktopVoiceInputState.Idle
    }

    private fun publishCancellationFailure(failure: Exception) {
        telemetry.capture(
            DesktopSpeechTelemetryPayloadDto(
                stage = "transcription",
                outcome = "failed",
                audioDurationMs = activeAudioDurationMs,
                failureCode = desktopSpeechFailureCode(failure),
            ),
        )
    }

    private companion object {
        const val NoSpeechAutoResetDelayMs = 1_800L
    }
}
