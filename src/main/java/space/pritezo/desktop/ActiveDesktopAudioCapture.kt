/*
 * Bundles one running audio capture: its source line, the byte buffer it fills, the background
 * read task, a slot for a read failure and an ending flag.
 */
package space.pritezo.desktop

import java.io.ByteArrayOutputStream
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.sound.sampled.TargetDataLine

internal class ActiveDesktopAudioCapture(
    val line: TargetDataLine,
    val output: ByteArrayOutputStream,
    val readFuture: Future<*>,
    val readFailure: AtomicReference<Throwable?>,
    val ending: AtomicBoolean
)
