package space.pritezo.desktop

import java.util.concurrent.CancellationException

/**
 * Wraps the previous uncaught-exception handler: the throwable is first passed on to it (or printed
 * when there is none), then reported to telemetry on a separate daemon thread. Cancellation is not
 * reported.
 */
internal class DesktopUncaughtExceptionTelemetryHandler(
  private val bridge: DesktopClientExceptionTelemetryBridge,
  private val previousHandler: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {
  override fun uncaughtException(
    thread: Thread,
    throwable: Throwable,
  ) {
    // Chain first; a failure while chaining or printing must not escape this handler.
    previousHandler?.let { previous ->
      runCatching { previous.uncaughtException(thread, throwable) }
    } ?: runCatching { throwable.printStackTrace() }
    // Checked after chaining, so the previous handler still receives cancellations.
    if (throwable is CancellationException) return
    // Report on a throwaway daemon thread so this handler never blocks the dying thread.
    Thread(
      {
        // A failing capture must not escape, or it would reach this handler again and start
        // another report.
        runCatching {
          bridge.capture(throwable, DesktopClientExceptionFailureCode.UncaughtException)
        }
      },
      "vxbe-uncaught-exception-telemetry",
    ).apply {
      // Daemon so a pending report never keeps the JVM alive.
      isDaemon = true
      start()
    }
  }
}
