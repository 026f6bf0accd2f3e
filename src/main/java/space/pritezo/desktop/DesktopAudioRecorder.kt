/*
 * Defines a start, stop and cancel recorder lifecycle, where close cancels by default.
 */
package space.pritezo.desktop

internal interface DesktopAudioRecorder {
    public fun start()

    public suspend fun stop(): DesktopCapturedAudio

    public fun cancel()

    public fun close() {
        cancel()
    }
}
