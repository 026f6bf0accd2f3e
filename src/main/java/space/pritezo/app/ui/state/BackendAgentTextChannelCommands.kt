/*
 * Forwards text-channel commands to textChannelRepository. Setting the phone number runs on the
 * caller's thread, while pairing-code requests and disconnects are launched in scope and return
 * before they finish.
 */
package space.pritezo.app.ui.state

import kotlinx.coroutines.launch

internal abstract class BackendAgentTextChannelCommands(
    dependencies: BackendAgentExperienceDependencies,
) : BackendAgentAccountDataExportCommands(dependencies), AgentTextChannelCommands {
    override fun setTextPairingPhoneNumber(phoneNumber: String) {
        textChannelRepository.setPhoneNumber(phoneNumber)
    }

    override fun requestTextPairingCode() {
        scope.launch { textChannelRepository.requestPairingCode() }
    }

    override fun disconnectText() {
        scope.launch { textChannelRepository.disconnect() }
    }
}
