/*
 * Implements the session-catalog capability by passing each call, one-to-one, to the
 * SessionRepository given at construction. It adds no logic or state of its own.
 */
package space.pritezo.app.data

internal class TaskSessionCatalogDelegate(
    private val repository: SessionRepository,
) : TaskSessionCatalogCapability {
    override suspend fun refreshSession() = repository.refreshSession()

    override suspend fun refreshSessionCatalog() = repository.refreshSessionCatalog()

    override suspend fun createSession() = repository.createSession()

    override suspend fun selectSession(sessionId: String) = repository.selectSession(sessionId)
}
