/*
 * Declares the commands a screen uses to pair or disconnect the text channel.
 */
package space.pritezo.app.ui.state

interface AgentTextChannelCommands {
    fun setTextPairingPhoneNumber(phoneNumber: String)
    fun requestTextPairingCode()
    fun disconnectText()
}
