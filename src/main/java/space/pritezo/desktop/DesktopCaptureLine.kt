/*
 * Pairs a capture TargetDataLine with an AudioFormat and holds no other state.
 */
package space.pritezo.desktop

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.TargetDataLine

internal class DesktopCaptureLine(
    val line: TargetDataLine,
    val format: AudioFormat,
)
