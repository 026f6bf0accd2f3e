package space.pritezo.app.ui.state

/** Saved-artifact commands used by the session document surface. */
interface AgentDocumentLibraryCommands {
    /**
     * Each call is scoped to one session, and its id is passed every time.
     */
    fun refreshSessionEditableArtifacts(sessionId: String)
    fun openEditableArtifact(sessionId: String, artifactId: String)
    fun uploadEditableArtifact(sessionId: String, fileName: String, text: String)
}
