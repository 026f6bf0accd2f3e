package space.pritezo.app.ui.state

/** Focused account setup contract. */
interface AgentAccountSetupExperience : AgentAccountSetupState, AgentAccountSetupCommands
