/*
 * Holds 16-bit little-endian PCM audio with its sample rate and channel count, and reports its
 * length in milliseconds. It also converts the audio to mono float samples at WHISPER_SAMPLE_RATE
 * by averaging channels and interpolating linearly.
 */
package space.pritezo.desktop

import kotlin.math.floor

internal class DesktopCapturedAudio(
    pcm16Bytes: ByteArray,
    val sampleRate: Int,
    val channelCount: Int,
) {
    /**
     * Copied so that later writes to the caller's array cannot change the captured audio.
     */
    private val pcm16Bytes = pcm16Bytes.copyOf()

    init {
        require(sampleRate > 0)
        require(channelCount > 0)
    }

    val durationMillis: Long
        get() {
            if (sampleRate <= 0 || channelCount <= 0) return 0L
            // Trailing bytes short of a whole frame are dropped; for example, 96,000 bytes of
            // stereo at 48,000 Hz give 24,000 frames, which is 500 ms.
            val frames = pcm16Bytes.size / (channelCount * 2L)
            return (frames * 1_000L) / sampleRate
        }

    // Mixes the PCM16 frames down to mono and resamples them linearly to 16 kHz.
    fun toWhisperSamples(): FloatArray {
        val bytesPerFrame = channelCount * 2
        val sourceFrameCount = pcm16Bytes.size / bytesPerFrame
        if (sourceFrameCount == 0) return floatArrayOf()

        val mono = FloatArray(sourceFrameCount) { sourceFrame ->
            var sum = 0f
            repeat(channelCount) { channel ->
                val byteIndex = sourceFrame * bytesPerFrame + channel * 2
                // The low byte is masked to 0..255 and the high byte keeps its sign, so the pair
                // reads as a signed little-endian short, then scaled to roughly -1..1.
                val sample = ((pcm16Bytes[byteIndex].toInt() and 0xff) or
                    pcm16Bytes[byteIndex + 1].toInt().shl(8)).toShort()
                sum += sample / 32768f
            }
            sum / channelCount
        }
        if (sampleRate == WHISPER_SAMPLE_RATE) return mono

        // The length scales by WHISPER_SAMPLE_RATE over sampleRate and is truncated; a clip too
        // short to yield one output sample returns an empty array.
        val outputSize = ((sourceFrameCount.toLong() * WHISPER_SAMPLE_RATE) / sampleRate).toInt()
        if (outputSize == 0) return floatArrayOf()
        val step = sampleRate.toDouble() / WHISPER_SAMPLE_RATE
        return FloatArray(outputSize) { outputIndex ->
            val sourcePosition = outputIndex * step
            // Clamping keeps both indices in range; when upperIndex is capped at the last frame,
            // the output there equals that final frame.
            val lowerIndex = floor(sourcePosition).toInt().coerceIn(0, mono.lastIndex)
            val upperIndex = (lowerIndex + 1).coerceAtMost(mono.lastIndex)
            val fraction = (sourcePosition - lowerIndex).toFloat()
            mono[lowerIndex] + ((mono[upperIndex] - mono[lowerIndex]) * fraction)
        }
    }
}
