/*
 * Shrinks a video below a byte limit by running an external encoder process, and reports whether a
 * clip can be decoded at all. shrink first checks that the encoder file exists, then runs a decode
 * check, then a probe for duration and frame size, then up to three encode attempts. Each attempt
 * lowers the bitrate until the output fits. Every native call goes through runEncoder, which
 * merges the process's stdout and stderr, drains them on a daemon thread, polls for completion,
 * honours coroutine cancellation and enforces a timeout. Exit codes and the probe text are turned
 * into DesktopVideoShrinkOutcome, DesktopVideoDecodeReadiness or DesktopVideoProbe values.
 */
package space.pritezo.desktop

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Recompresses oversized video on Windows by driving the bundled
 * `vxbe_video_encoder.exe`, found in the Compose packaging `resources`
 * directory.
 */
internal class DesktopWindowsVideoShrinker(
  private val executable: Path,
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
  private val encodeTimeoutMillis: Long = DEFAULT_ENCODE_TIMEOUT_MILLIS,
) : DesktopVideoShrinker, DesktopVideoDecodeCheck {
  /** The shrinker can run only when the bundled encoder is present. */
  val available: Boolean
    get() = Files.isRegularFile(executable)

  /**
   * Runs entirely on ioDispatcher. Any IOException from the steps below, including a failed
   * process start or file deletion, becomes Failed("encoder_io_failed"). Cancellation is not an
   * IOException, so it propagates.
   */
  override suspend fun shrink(
    source: Path,
    maximumBytes: Long,
    destination: Path,
  ): DesktopVideoShrinkOutcome = withContext(ioDispatcher) {
    if (!available) return@withContext DesktopVideoShrinkOutcome.Unavailable
    try {
      // A clip that cannot be decoded cannot be shrunk either, so check before
      // probing and encoding.
      if (readiness(source) == DesktopVideoDecodeReadiness.HevcDecoderMissing) {
        return@withContext DesktopVideoShrinkOutcome.NeedsHevcDecoder
      }
      probeThenEncode(source, maximumBytes, destination)
    } catch (e: IOException) {
      DesktopVideoShrinkOutcome.Failed("encoder_io_failed")
    }
  }

  /**
   * Only an explicit "HEVC missing" reply blocks the attachment; a missing
   * executable, an I/O error or a non-zero exit all count as ready.
   */
  override suspend fun readiness(source: Path): DesktopVideoDecodeReadiness = withContext(ioDispatcher) {
    // Filled by runEncoder's drainer thread. It is complete once runEncoder returns, because the
    // thread is joined first.
    val captured = StringBuilder()
    val exitCode: Int? = try {
      if (!available) {
        null
      } else {
        runEncoder(
          command = listOf(
            executable.toString(),
            "decode-check",
            source.toAbsolutePath().toString(),
          ),
          timeoutMillis = PROBE_TIMEOUT_MILLIS,
          captureOutputInto = captured,
        )
      }
    } catch (e: IOException) {
      null
    }
    // A zero exit is required as well as the marker text. Trimming drops a trailing newline, so
    // "VXBE_DECODE_1 hevc_missing\r\n" still matches.
    if (exitCode == 0 && captured.toString().trim() == DECODE_HEVC_MISSING_OUTPUT) {
      DesktopVideoDecodeReadiness.HevcDecoderMissing
    } else {
      DesktopVideoDecodeReadiness.Ready
    }
  }

  /**
   * Reads the source's duration, size and frame rate without encoding anything.
   * Returns null when the encoder is missing, fails, or its output can't be parsed.
   */
  suspend fun probe(source: Path): DesktopVideoProbe? = withContext(ioDispatcher) {
    if (!available) return@withContext null
    val captured = StringBuilder()
    try {
      val exitCode = runEncoder(
        command = encoderProbeArguments(source),
        timeoutMillis = PROBE_TIMEOUT_MILLIS,
        captureOutputInto = captured,
      )
      // A timeout returns -1 from runEncoder, so it yields null here just like a crash.
      if (exitCode == 0) parseProbe(captured.toString()) else null
    } catch (e: IOException) {
      null
    }
  }

  private suspend fun probeThenEncode(
    source: Path,
    maximumBytes: Long,
    destination: Path,
  ): DesktopVideoShrinkOutcome {
    // This repeats probe's work inline instead of calling probe, so the raw exit code stays
    // visible for the memory-limit check below.
    val capturedProbe = StringBuilder()
    val probeExit = runEncoder(encoderProbeArguments(source), PROBE_TIMEOUT_MILLIS, capturedProbe)
    val probe = if (probeExit == 0) parseProbe(capturedProbe.toString()) else null
    // The source itself is beyond the encoder's memory limit; retrying cannot help.
    if (probeExit == MEMORY_LIMIT_EXIT_CODE) return DesktopVideoShrinkOutcome.Unreadable
    // This is reached when the probe exited non-zero for any reason other than the memory limit,
    // or when its output failed to parse.
    val sourceProbe = probe ?: return DesktopVideoShrinkOutcome.Failed("probe_failed")
    return encodeUntilItFits(source, maximumBytes, destination, sourceProbe)
  }

  private suspend fun encodeUntilItFits(
    source: Path,
    maximumBytes: Long,
    destination: Path,
    probe: DesktopVideoProbe,
  ): DesktopVideoShrinkOutcome {
    // Example: maximumBytes 10_000_000 and a 60 s clip give a 9_200_000-byte target, so 73_600_000
    // bits / 60 s = 1_226_666 bps.
    var totalBitsPerSecond = totalBitsPerSecondFor(maximumBytes, probe)
    var produced = 0L
    repeat(ENCODE_ATTEMPTS) {
      // Removing the previous attempt's file makes the size read below belong to this attempt
      // only.
      Files.deleteIfExists(destination)
      val encoderExit = runEncoder(
        command = encodeArguments(source, destination, probe, totalBitsPerSecond),
        timeoutMillis = encodeTimeoutMillis,
        captureOutputInto = null,
      )
      if (encoderExit != 0) {
        Files.deleteIfExists(destination)
        return when (encoderExit) {
          // The source needs an HEVC decoder that isn't installed.
          HEVC_DECODER_MISSING_EXIT_CODE -> DesktopVideoShrinkOutcome.NeedsHevcDecoder
          // The source exceeds the encoder's memory limit.
          MEMORY_LIMIT_EXIT_CODE -> DesktopVideoShrinkOutcome.Unreadable
          else -> DesktopVideoShrinkOutcome.Failed("encoder_exit_$encoderExit")
        }
      }
      // An unreadable size counts as 0, so it ends as encoder_wrote_nothing instead of throwing.
      produced = runCatching { Files.size(destination) }.getOrDefault(0L)
      if (produced <= 0L) return DesktopVideoShrinkOutcome.Failed("encoder_wrote_nothing")
      if (produced <= maximumBytes) return DesktopVideoShrinkOutcome.Shrunk(produced)
      // Still too large: lower the budget for the next attempt.
      totalBitsPerSecond = retryBitsPerSecond(totalBitsPerSecond, produced, maximumBytes)
    }
    // Every attempt overshot; report the size of the last one.
    return DesktopVideoShrinkOutcome.Shrunk(produced)
  }

  private suspend fun runEncoder(
    command: List<String>,
    timeoutMillis: Long,
    captureOutputInto: StringBuilder?,
  ): Int {
    // Stops before spawning a process if the coroutine is already cancelled.
    currentCoroutineContext().ensureActive()
    val process = ProcessBuilder(command)
      .redirectErrorStream(true)
      .start()
    // Reads the merged output continuously so the child never stalls on a full pipe. Characters
    // beyond the capture cap are read and dropped.
    val outputDrainer = Thread {
      process.inputStream.bufferedReader(Charsets.UTF_8).use { output ->
        val buffer = CharArray(OUTPUT_READ_BUFFER_CHARS)
        while (true) {
          val charactersRead = output.read(buffer)
          if (charactersRead < 0) break
          if (captureOutputInto != null) {
            // Once captureOutputInto holds 65_536 characters, retainableCharacters is 0 and
            // nothing more is appended.
            val retainableCharacters = minOf(charactersRead, MAX_CAPTURED_OUTPUT_CHARS - captureOutputInto.length)
            captureOutputInto.append(buffer, 0, retainableCharacters)
          }
        }
      }
    }.apply {
      isDaemon = true
      start()
    }
    val deadline = System.nanoTime() + java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
    var exceededDeadline = false
    try {
      // waitFor returns true as soon as the process exits, ending the loop. Otherwise it checks
      // every 100 ms for cancellation and for the deadline. A cancellation throws out through the
      // finally block.
      while (!exceededDeadline && !process.waitFor(PROCESS_POLL_MILLIS, java.util.concurrent.TimeUnit.MILLISECONDS)) {
        currentCoroutineContext().ensureActive()
        exceededDeadline = System.nanoTime() > deadline
      }
    } finally {
      // On a timeout or a cancellation, the process is still alive and gets killed. Waiting for it
      // lets the drainer reach end of stream, so the join cannot hang.
      if (process.isAlive) process.destroyForcibly().waitFor()
      outputDrainer.join()
      process.outputStream.close()
    }
    // A timeout returns -1 in place of a real exit code. Every caller treats a non-zero code as
    // failure.
    if (exceededDeadline) return ENCODER_TIMEOUT_EXIT_CODE
    // Preserve a cancellation that races with process completion instead of
    // returning a "successful" exit through a cancelled coroutine.
    currentCoroutineContext().ensureActive()
    return process.exitValue()
  }

  private fun encoderProbeArguments(source: Path): List<String> = listOf(
    executable.toString(),
    "probe",
    source.toAbsolutePath().toString(),
  )

  private fun encodeArguments(
    source: Path,
    destination: Path,
    probe: DesktopVideoProbe,
    totalBitsPerSecond: Long,
  ): List<String> {
    val audioBitsPerSecond = AUDIO_BITS_PER_SECOND
    // Example: 1_226_666 total minus 96_000 audio leaves 1_130_666 video bps. The result is never
    // below 80_000, even when the total budget is smaller than the audio share.
    val videoBitsPerSecond = (totalBitsPerSecond - audioBitsPerSecond)
      .coerceAtLeast(MINIMUM_VIDEO_BITS_PER_SECOND)
      .coerceAtMost(MAXIMUM_NATIVE_BITS_PER_SECOND)
    // Never asks for a long edge above the source's own. A 1920x1080 clip at 1_130_666 bps gets
    // 960, while a 640x360 clip stays at 640.
    val longEdgePixels = longEdgeFor(videoBitsPerSecond).coerceAtMost(maxOf(probe.width, probe.height))
    return listOf(
      executable.toString(),
      "encode",
      source.toAbsolutePath().toString(),
      destination.toAbsolutePath().toString(),
      videoBitsPerSecond.toString(),
      audioBitsPerSecond.toString(),
      longEdgePixels.toString(),
    )
  }

  private fun retryBitsPerSecond(
    attemptedBitsPerSecond: Long,
    producedBytes: Long,
    maximumBytes: Long,
  ): Long {
    // Example: attempted 1_226_666 with 11_000_000 bytes produced gives budgetStep 919_999 and
    // measuredFit 1_025_938. The smaller value wins, so each retry cuts the rate by at least a
    // quarter.
    val budgetStep = attemptedBitsPerSecond * RETRY_BUDGET_NUMERATOR / RETRY_BUDGET_DENOMINATOR
    val targetBytes = maximumBytes * TARGET_FILL_NUMERATOR / TARGET_FILL_DENOMINATOR
    val measuredFit = (attemptedBitsPerSecond.toDouble() * targetBytes / producedBytes).toLong()
    return minOf(budgetStep, measuredFit)
  }

  private fun totalBitsPerSecondFor(maximumBytes: Long, probe: DesktopVideoProbe): Long {
    // Clamps very short clips to 500 ms so the divisor cannot make the bitrate explode.
    val durationSeconds = (probe.durationMillis.coerceAtLeast(MINIMUM_DURATION_MILLIS))
      .toDouble() / MILLIS_PER_SECOND
    val targetBytes = maximumBytes * TARGET_FILL_NUMERATOR / TARGET_FILL_DENOMINATOR
    return (targetBytes * BITS_PER_BYTE / durationSeconds).toLong()
  }

  /**
   * The thresholds are checked from highest to lowest, so the first one met picks the size. For
   * example, 400_000 bps gives 640.
   */
  private fun longEdgeFor(videoBitsPerSecond: Long): Int = when {
    videoBitsPerSecond >= LONG_EDGE_HD_MINIMUM_BITS_PER_SECOND -> LONG_EDGE_HD_PX
    videoBitsPerSecond >= LONG_EDGE_LARGE_MINIMUM_BITS_PER_SECOND -> LONG_EDGE_LARGE_PX
    videoBitsPerSecond >= LONG_EDGE_MEDIUM_MINIMUM_BITS_PER_SECOND -> LONG_EDGE_MEDIUM_PX
    else -> LONG_EDGE_SMALL_PX
  }

  companion object {
    /** A shrinker for the encoder bundled in the app's resources. */
    fun packaged(): DesktopWindowsVideoShrinker =
      DesktopWindowsVideoShrinker(packagedExecutable())

    /**
     * The resources directory comes from the Compose packaging system property.
     */
    internal fun packagedExecutable(): Path =
      Path.of(
        System.getProperty("compose.application.resources.dir").orEmpty(),
        "video",
        "vxbe_video_encoder.exe",
      )

    /**
     * Reads the native `probe` stage's machine-readable result. Anything that
     * doesn't match exactly, or carries a non-positive duration, width or height,
     * yields null.
     */
    internal fun parseProbe(output: String): DesktopVideoProbe? {
      // The whole trimmed text must be one line of exactly five unsigned integers. Because the
      // pattern allows no sign, a parse failure here can only come from overflow.
      val match = PROBE_PATTERN.matchEntire(output.trim()) ?: return null
      val (durationText, widthText, heightText, frameRateNumeratorText, frameRateDenominatorText) =
        match.destructured
      val durationMillis = durationText.toLongOrNull()?.takeIf { it > 0L } ?: return null
      val width = widthText.toIntOrNull()?.takeIf { it > 0 } ?: return null
      val height = heightText.toIntOrNull()?.takeIf { it > 0 } ?: return null
      val frameRateNumerator = frameRateNumeratorText.toLongOrNull() ?: return null
      val frameRateDenominator = frameRateDenominatorText.toLongOrNull() ?: return null
      // A zero numerator or denominator, such as "0 0", falls back to 30 fps instead of dividing
      // by zero.
      val framesPerSecond =
        if (frameRateNumerator > 0L && frameRateDenominator > 0L) {
          frameRateNumerator.toDouble() / frameRateDenominator
        } else {
          DEFAULT_FRAMES_PER_SECOND
        }
      return DesktopVideoProbe(
        durationMillis,
        width,
        height,
        framesPerSecond,
      )
    }

    private val PROBE_PATTERN =
      Regex("""VXBE_VIDEO_1 (\d+) (\d+) (\d+) (\d+) (\d+)""")

    // The decode-check reply when the source needs an HEVC decoder that is missing.
    private const val DECODE_HEVC_MISSING_OUTPUT = "VXBE_DECODE_1 hevc_missing"

    private const val HEVC_DECODER_MISSING_EXIT_CODE = 11
    private const val MEMORY_LIMIT_EXIT_CODE = 12

    private const val DEFAULT_ENCODE_TIMEOUT_MILLIS = 20 * 60 * 1_000L
    private const val PROBE_TIMEOUT_MILLIS = 60_000L
    private const val PROCESS_POLL_MILLIS = 100L
    /**
     * This must differ from zero so that a timed-out run is never read as success.
     */
    private const val ENCODER_TIMEOUT_EXIT_CODE = -1
    private const val MAX_CAPTURED_OUTPUT_CHARS = 64 * 1024
    private const val OUTPUT_READ_BUFFER_CHARS = 1024

    /**
     * This includes the first attempt, so at most two retries follow it.
     */
    private const val ENCODE_ATTEMPTS = 3

    /**
     * Used as a factor of 3/4 on the previous attempt's bitrate.
     */
    private const val RETRY_BUDGET_NUMERATOR = 3L
    private const val RETRY_BUDGET_DENOMINATOR = 4L

    // Aim inside the limit rather than exactly at it.
    private const val TARGET_FILL_NUMERATOR = 92L
    private const val TARGET_FILL_DENOMINATOR = 100L

    private const val BITS_PER_BYTE = 8L
    private const val MILLIS_PER_SECOND = 1_000.0

    private const val MINIMUM_DURATION_MILLIS = 500L
    private const val DEFAULT_FRAMES_PER_SECOND = 30.0

    private const val AUDIO_BITS_PER_SECOND = 96_000L

    // Largest video bitrate that fits the native encoder's unsigned 32-bit argument.
    private const val MAXIMUM_NATIVE_BITS_PER_SECOND = 0xFFFF_FFFFL

    /**
     * This is the floor for the video bitrate after the audio share is subtracted.
     */
    private const val MINIMUM_VIDEO_BITS_PER_SECOND = 80_000L

    private const val LONG_EDGE_HD_PX = 1_280
    private const val LONG_EDGE_LARGE_PX = 960
    private const val LONG_EDGE_MEDIUM_PX = 640
    private const val LONG_EDGE_SMALL_PX = 480
    private const val LONG_EDGE_HD_MINIMUM_BITS_PER_SECOND = 1_500_000L
    private const val LONG_EDGE_LARGE_MINIMUM_BITS_PER_SECOND = 800_000L
    private const val LONG_EDGE_MEDIUM_MINIMUM_BITS_PER_SECOND = 350_000L
  }
}
