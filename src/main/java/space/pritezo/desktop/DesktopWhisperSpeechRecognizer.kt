/*
 * Transcribes audio samples to text through a native speech engine, loading the bundled model once
 * and reusing one native handle afterwards. transcribe holds a mutex and switches to the IO
 * dispatcher. It then gets the handle from ensureHandle and publishes it in activeHandle, so
 * cancel can stop the running call from another thread. prepareForFirstTranscription can run
 * ensureHandle early, so the model load need not delay the first transcription.
 */
package space.pritezo.desktop

import com.sun.jna.Pointer
import com.sun.jna.WString
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class DesktopWhisperSpeechRecognizer(
    private val model: DesktopBundledSpeechModel =
        DesktopBundledSpeechModel(
            destinationRoot = DesktopAppData.speechRoot,
            fileName = "ggml-base-q5_1.bin",
            expectedSha256 = "422f1ae452ade6f30a004d7e5c6a43195e4433bc370bf23fac9cc591f01a8898",
            openResource = {
                DesktopWhisperSpeechRecognizer::class.java.getResourceAsStream("/space/pritezo/desktop/speech/ggml-base-q5_1.bin")
            },
        ),
    private val nativeProvider: () -> DesktopWhisperNative = { DesktopWhisperNativeLoader.get() },
    private val processorCount: () -> Int = { Runtime.getRuntime().availableProcessors() },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : DesktopSpeechRecognizer {
    // Lets only one transcription run at a time, so the single retained handle is never used by
    // two calls at once.
    private val transcriptionMutex = Mutex()
    private val handleLock = Any()

    // Volatile so cancel, called from another thread, sees the handle set by transcribe; it is
    // null whenever no transcription is running.
    @Volatile
    private var activeHandle: Pointer? = null
    // Guarded by handleLock; once set, this class keeps it for its whole lifetime.
    private var retainedHandle: Pointer? = null

    override suspend fun transcribe(samples: FloatArray): String =
        transcriptionMutex.withLock {
            withContext(ioDispatcher) {
                val native = nativeProvider()
                val handle = ensureHandle(native)
                activeHandle = handle
                // The thread count is processorCount minus one but at least 1: 8 processors give 7
                // threads, and 1 processor gives max(1, 0) = 1.
                try {
                    // Native status: 0 = success, 1 = cancelled, anything else = failure.
                    // One core is left free while transcribing.
                    when (native.transcribe(handle, samples, samples.size, max(1, processorCount()-1))) {
                        DESKTOP_WHISPER_SUCCESS -> native.result(handle).readUtf8().trim()
                        // The cancelled status becomes a CancellationException, so the caller's
                        // coroutine treats it as cancellation rather than as a failure.
                        DESKTOP_WHISPER_CANCELLED -> throw CancellationException()
                        else -> throw IllegalStateException(
                            native.error(handle).readUtf8().ifBlank { "desktop_speech_transcription_failed" },
                        )
                    }
                } finally {
                    // Cleared in finally, even when an exception is thrown, so a later cancel
                    // finds null and does nothing.
                    activeHandle = null
                }
            }
        }

    override suspend fun prepareForFirstTranscription() {
        // Warms up the model handle; a failure here is ignored and surfaces on the first transcription.
        withContext(ioDispatcher) {
            runCatching { ensureHandle(nativeProvider()) }
        }
    }

    override fun cancel() {
        // Returns without calling native code when no transcription is in progress.
        val handle = activeHandle ?: return
        nativeProvider().cancel(handle)
    }

    // Lazily loads the model once and keeps the native handle for later transcriptions.
    private fun ensureHandle(native: DesktopWhisperNative): Pointer =
        synchronized(handleLock) {
            // Both transcribe and prepareForFirstTranscription run this under handleLock, so the
            // model loads at most once. If create returns null or anything throws, retainedHandle
            // stays null and the next call tries again.
            retainedHandle ?: run {
                val modelPath = model.ensureAvailable()
                native.create(WString(modelPath.toString()))?.also { retainedHandle = it }
                    ?: throw IllegalStateException("desktop_speech_model_load_failed")
            }
        }
}
