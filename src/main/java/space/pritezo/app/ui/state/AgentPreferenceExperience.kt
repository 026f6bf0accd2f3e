package space.pritezo.app.ui.state

/** Focused preference contract for Settings callers that only read/mutate preferences. */
interface AgentPreferenceExperience : AgentPreferenceState, AgentPreferenceCommands
