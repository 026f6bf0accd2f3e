/*
 * Declares suspend session operations: refresh, refresh catalog, create, and select by id.
 */
package space.pritezo.app.data

interface TaskSessionCatalogCapability {
    suspend fun refreshSession()

    suspend fun refreshSessionCatalog()

    suspend fun createSession()

    suspend fun selectSession(sessionId: String)
}
