/*
 * Keeps one launched coroutine Job per session id. Reconcile cancels and drops jobs for ids no
 * longer wanted, launches jobs for new ids and leaves existing ones running.
 */
package space.pritezo.desktop

import kotlinx.coroutines.Job

class DesktopLiveConnectionJobs(
    private val launchConnection: (String) -> Job,
) {
    private val jobsBySessionId = linkedMapOf<String, Job>()

    fun reconcile(sessionIds: List<String>) {
        // Duplicate ids collapse here, so each id gets at most one job.
        val desired = sessionIds.toSet()
        (jobsBySessionId.keys - desired).forEach { sessionId ->
            jobsBySessionId.remove(sessionId)?.cancel()
        }
        (desired - jobsBySessionId.keys).forEach { sessionId ->
            jobsBySessionId[sessionId] = launchConnection(sessionId)
        }
    }

    fun sessionIds(): Set<String> = jobsBySessionId.keys.toSet()

    fun cancelAll() {
        jobsBySessionId.values.forEach(Job::cancel)
        jobsBySessionId.clear()
    }
}
