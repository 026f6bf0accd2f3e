package space.pritezo.desktop

/**
 * Runs the replacement on a daemon thread; it stays alive until the replacement returns false or throws.
 */
internal class DesktopHandoffReplacementRun(replacement: () -> Boolean) {
    @Volatile private var stopped = false
    /**
     * A false result or any Exception marks the run stopped. A true result leaves alive true after
     * the thread ends.
     */
    private val thread = Thread { stopped = try { !replacement() } catch (e: Exception) { true } }
        .apply { isDaemon = true; name = "vxbe-update-handoff-gate-replacement"; start() }

    val alive: Boolean get() = !stopped

    @Throws(InterruptedException::class)
    fun awaitSettled(timeoutMillis: Long) {
        // Returns once the timeout elapses even if the replacement is still running.
        thread.join(timeoutMillis)
    }
}
