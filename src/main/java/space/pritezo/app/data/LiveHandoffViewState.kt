package space.pritezo.app.data

/** UI state for viewing a live handoff within a session. */
data class LiveHandoffViewState(
    val sessionId: String? = null,
    val liveHandoff: LiveHandoffProjectionModel? = null,
    val grant: LiveHandoffViewGrantModel? = null,
    val loading: Boolean = false,
    val message: String? = null,
) {
    val canOpen: Boolean get() = liveHandoff?.canOpen == true

    /** A human owns control only while the grant and an interactive server status agree. */
    val allowsUserInteraction: Boolean
        get() = grant != null && liveHandoff?.allowsUserInteraction == true

    /**
     * This depends only on the grant, so it can be true while allowsUserInteraction is false.
     */
    val isViewing: Boolean get() = grant != null
}
