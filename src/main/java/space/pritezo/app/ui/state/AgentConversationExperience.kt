package space.pritezo.app.ui.state

/** Focused conversation contract for surfaces that render and operate chat. */
interface AgentConversationExperience : AgentConversationState, AgentConversationCommands
