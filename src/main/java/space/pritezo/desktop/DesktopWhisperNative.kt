/*
 * Defines the JNA binding to the speech bridge, which creates a handle from a model path,
 * transcribes float samples, reads the result or error, cancels, and destroys.
 */
package space.pritezo.desktop

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.WString

internal interface DesktopWhisperNative : Library {
    fun create(modelPath: WString): Pointer?
    fun transcribe(handle: Pointer, samples: FloatArray, sampleCount: Int, threadCount: Int): Int
    fun result(handle: Pointer): Pointer?
    fun error(handle: Pointer?): Pointer?
    fun cancel(handle: Pointer)
    fun destroy(handle: Pointer)
}
