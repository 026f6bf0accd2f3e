/*
 * Holds one live session's recovery and resume flags, active request, completed requests, and
 * streaming response.
 */
package space.pritezo.app.data

data class LiveSessionContinuityStatus(
    val recoveringTurn: Boolean = false,
    val resumingStream: Boolean = false,
    val activeRequestId: String? = null,
    val completedRequestIds: Set<String> = emptySet(),
    val streamingResponse: LiveStreamingResponse? = null,
)
