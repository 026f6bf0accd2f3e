/*
 * Exposes a monotonic nanosecond clock and a wall-clock epoch reading behind one interface.
 */
package space.pritezo.desktop

internal interface DesktopSessionTokenClocks {
    fun monotonicNanos(): Long
    fun wallEpochMillis(): Long

    object System : DesktopSessionTokenClocks {
        /**
         * nanoTime has an arbitrary origin, so only differences between two readings measure
         * elapsed time.
         */
        override fun monotonicNanos(): Long = java.lang.System.nanoTime()
        override fun wallEpochMillis(): Long = java.lang.System.currentTimeMillis()
    }
}
