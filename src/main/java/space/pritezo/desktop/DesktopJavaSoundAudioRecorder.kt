/*
 * Records microphone audio into memory through a Java Sound capture line, reading on a background
 * thread. start opens the line while holding the lock and submits a read loop that copies bytes
 * into a shared ByteArrayOutputStream. stop and cancel take the active capture out under the same
 * lock, set its ending flag, then stop and close the line, which ends the loop. stop waits for the
 * loop and returns the bytes with the line's format, rethrowing any read failure recorded before
 * ending. close makes the recorder unusable, cancels, and shuts down the executor.
 */
package space.pritezo.desktop

import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.sound.sampled.TargetDataLine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DesktopJavaSoundAudioRecorder(
    private val captureExecutor: ExecutorService = Executors.newSingleThreadExecutor { operation ->
        Thread(operation, "vxbe-local-microphone-capture").apply { isDaemon = true }
    },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val openCaptureLine: () -> DesktopCaptureLine = ::openSupportedDesktopCaptureLine,
) : DesktopAudioRecorder {
    private val lifecycleLock = Any()
    private var activeCapture: ActiveDesktopAudioCapture? = null
    private var closed = false

    override fun start() {
        synchronized(lifecycleLock) {
            if (closed) {
                throw IllegalStateException("desktop_microphone_recorder_closed")
            }
            if (activeCapture != null) {
                throw IllegalStateException("desktop_microphone_already_recording")
            }
            // A failure from openCaptureLine propagates before any line exists, so there is
            // nothing to clean up.
            val opened = openCaptureLine()
            val line = opened.line
            val output = ByteArrayOutputStream()
            val capture = try {
                line.open(opened.format)
                line.start()
                val readFailure = AtomicReference<Throwable?>(null)
                val ending = AtomicBoolean(false)
                val readFuture = captureExecutor.submit {
                    captureUntilLineEnds(line, output, readFailure, ending)
                }
                ActiveDesktopAudioCapture(
                    line = line,
                    output = output,
                    readFuture = readFuture,
                    readFailure = readFailure,
                    ending = ending,
                )
            } catch (failure: Exception) {
                // If open, start or submit fails, the line is stopped and closed; cleanup failures
                // are swallowed so the original failure is rethrown.
                runCatching {
                    if (line.isRunning) line.stop()
                    line.close()
                }
                throw failure
            }
            activeCapture = capture
        }
    }

    // Read failures that happen while the capture is being ended are expected and not recorded.
    private fun captureUntilLineEnds(
        line: TargetDataLine,
        output: ByteArrayOutputStream,
        readFailure: AtomicReference<Throwable?>,
        ending: AtomicBoolean,
    ) {
        val buffer = ByteArray(8192)
        while (line.isOpen) {
            val read = try {
                line.read(buffer, 0, buffer.size)
            } catch (failure: Exception) {
                if (!ending.get()) {
                    readFailure.compareAndSet(null, failure)
                }
                break
            }
            // A read count of zero or less ends the loop.
            if (read <= 0) break
            output.write(buffer, 0, read)
        }
    }

    override suspend fun stop(): DesktopCapturedAudio = withContext(ioDispatcher) {
        val capture = synchronized(lifecycleLock) {
            // The capture is detached before the line is touched, so a second stop or cancel finds
            // nothing.
            checkNotNull(activeCapture) { "desktop_microphone_not_recording" }.also {
                activeCapture = null
            }
        }
        // Set before closing so that the reader's exception from the interrupted read is not
        // recorded as a failure.
        capture.ending.set(true)
        capture.line.stop()
        capture.line.close()
        // Waits for the reader so the output is complete before it is copied; the reader's outcome
        // is ignored because failures travel through readFailure.
        runCatching { capture.readFuture.get() }
        capture.readFailure.get()?.let { failure ->
            throw IllegalStateException("desktop_microphone_read_failed", failure)
        }
        DesktopCapturedAudio(
            pcm16Bytes = capture.output.toByteArray(),
            sampleRate = capture.line.format.sampleRate.toInt(),
            channelCount = capture.line.format.channels,
        )
    }

    override fun cancel() {
        val capture = synchronized(lifecycleLock) {
            activeCapture.also {
                activeCapture = null
            }
        }
        capture?.ending?.set(true)
        capture?.line?.let { line ->
            runCatching {
                line.stop()
                line.close()
            }
        }
        // Does not wait for the reader, and any buffered audio is discarded.
        capture?.readFuture?.cancel(true)
    }

    override fun close() {
        synchronized(lifecycleLock) {
            // Repeated close calls do nothing.
            if (closed) return
            closed = true
        }
        cancel()
        captureExecutor.shutdownNow()
    }
}
