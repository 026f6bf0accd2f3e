/*
 * Compiles the ambient SKSL on a daemon worker that starts at construction and publishes the
 * result for await. It keeps the effect open inside use until shutdown lets the worker finish and
 * close it.
 */
package space.pritezo.desktop

import java.util.concurrent.CountDownLatch
import org.jetbrains.skia.RuntimeEffect

/**
 * Compiles the ambient shader on a background thread and keeps the compiled
 * effect open until [shutdown] releases it.
 */
internal class DesktopAmbientShaderCompilation {
    @Volatile
    private var compiled: DesktopAmbientShaderRuntime? = null
    private val completion = CountDownLatch(1)
    private val shutdownSignal = CountDownLatch(1)

    private val worker = Thread({
        val failure = runCatching {
            RuntimeEffect.makeForShader(AMBIENT_SKSL).use { effect ->
                compiled = DesktopAmbientShaderRuntime(effect = effect, failureEvent = null)
                completion.countDown()
                // The effect stays open until shutdown releases it.
                shutdownSignal.await()
            }
        }.exceptionOrNull()
        // Null here means makeForShader threw, so the failure is recorded as a diagnostic runtime.
        // An error raised after publishing is dropped.
        if (compiled == null) {
            compiled = DesktopAmbientShaderRuntime(
                effect = null,
                failureEvent = desktopAmbientShaderCompileFailureEvent(
                    failure ?: IllegalStateException("ambient shader compile settled without a result"),
                ),
            )
        }
        // This is also reached on success, when the latch is already at zero and the call does
        // nothing. On failure it is what releases await.
        completion.countDown()
    }, "vxbe-ambient-shader-compile").apply {
        isDaemon = true
        start()
    }

    fun await(): DesktopAmbientShaderRuntime {
        completion.await()
        return compiled ?: DesktopAmbientShaderRuntime(
            effect = null,
            failureEvent = desktopAmbientShaderCompileFailureEvent(
                IllegalStateException("ambient shader compile signalled ready without a result"),
            ),
        )
    }

    /**
     * Call this once the effect is no longer drawn: the join waits until use has closed it.
     */
    fun shutdown() {
        shutdownSignal.countDown()
        worker.join()
    }
}
