/*
 * Exposes the text-pairing state as a StateFlow that screens observe.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.flow.StateFlow
import space.pritezo.app.ui.settings.TextPairingState

interface AgentTextChannelState {
    val textPairing: StateFlow<TextPairingState>
}
