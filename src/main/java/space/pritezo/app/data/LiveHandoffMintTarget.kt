/*
 * Holds the session id and handoff projection that one view-grant mint is issued for.
 */
package space.pritezo.app.data

internal data class LiveHandoffMintTarget(
    val sessionId: String,
    val liveHandoff: LiveHandoffProjectionModel,
)
