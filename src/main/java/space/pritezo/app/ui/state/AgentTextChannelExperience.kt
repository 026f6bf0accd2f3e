package space.pritezo.app.ui.state

/** Messaging-channel state and operations. */
interface AgentTextChannelExperience : AgentTextChannelState, AgentTextChannelCommands
