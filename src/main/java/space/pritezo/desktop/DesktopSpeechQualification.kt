package space.pritezo.desktop

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

object DesktopSpeechQualification {
    const val MIN_CAPTURE_MILLIS = 160L
    /**
     * 320 samples at 16 kHz is one 20 ms window.
     */
    const val WINDOW_SAMPLES = 320

    // Floor for a window's RMS and for counting a sample as active (about -48 dBFS).
    const val MIN_WINDOW_RMS = 0.004f
    const val MIN_ACTIVE_SAMPLE_FRACTION = 0.25f

    // Minimum spread between the loudest and quietest window RMS.
    const val MIN_RMS_VARIATION = 0.006f
    const val MIN_CREST_FACTOR = 2.2f
    const val MIN_CONSECUTIVE_ACTIVE_WINDOWS = 3

    fun hasSpeechLikeEnergy(samples: FloatArray): Boolean {
        // 160 ms * 16000 / 1000 = 2560 samples. This assumes the input is already at 16 kHz.
        val minimumSamples = MIN_CAPTURE_MILLIS * WHISPER_SAMPLE_RATE / 1_000L
        if (samples.size < minimumSamples) return false

        var offset = 0
        val rmsValues = ArrayList<Float>()
        val activeFlags = ArrayList<Boolean>()
        var maximumAbsoluteSample = 0f
        // A trailing partial window shorter than 320 samples is ignored.
        while (offset + WINDOW_SAMPLES <= samples.size) {
            var sumSquares = 0.0
            var maximumMagnitude = 0f
            var activeSamples = 0
            for (index in offset until offset + WINDOW_SAMPLES) {
                val sample = samples[index]
                sumSquares += sample * sample
                val magnitude = abs(sample)
                maximumMagnitude = max(maximumMagnitude, magnitude)
                if (magnitude >= MIN_WINDOW_RMS) activeSamples += 1
            }
            val rms = sqrt((sumSquares / WINDOW_SAMPLES).toFloat())
            rmsValues.add(rms)
            // A window is active when it is loud enough and enough of its samples are.
            activeFlags.add(
                rms >= MIN_WINDOW_RMS &&
                    activeSamples.toFloat() / WINDOW_SAMPLES >= MIN_ACTIVE_SAMPLE_FRACTION
            )
            maximumAbsoluteSample = max(maximumAbsoluteSample, maximumMagnitude)
            offset += WINDOW_SAMPLES
        }

        // This is a cheap early reject before the run scan. The isEmpty guard matters because
        // max() and min() below throw on an empty list.
        if (activeFlags.count { it } < MIN_CONSECUTIVE_ACTIVE_WINDOWS || rmsValues.isEmpty()) return false

        var runningRun = 0
        var longestActiveRun = 0
        for (active in activeFlags) {
            runningRun = if (active) runningRun + 1 else 0
            longestActiveRun = max(longestActiveRun, runningRun)
        }
        // Three consecutive active windows means at least 60 ms of sustained sound.
        if (longestActiveRun < MIN_CONSECUTIVE_ACTIVE_WINDOWS) return false

        // Reject steady signals: speech either shows at least MIN_RMS_VARIATION
        // between windows or has a peaky crest factor.
        val maximumRms = rmsValues.max()
        val minimumRms = rmsValues.min()
        val hasEnvelope = (maximumRms - minimumRms) >= MIN_RMS_VARIATION
        // maximumRms is positive here because some window reached MIN_WINDOW_RMS. For example, a
        // peak of 0.5 over an RMS of 0.2 gives a crest factor of 2.5, which passes.
        val hasTransientShape = maximumAbsoluteSample / maximumRms >= MIN_CREST_FACTOR
        return hasEnvelope || hasTransientShape
    }
}
