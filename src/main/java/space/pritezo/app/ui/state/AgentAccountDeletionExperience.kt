package space.pritezo.app.ui.state

/** Focused account deletion contract for Settings deletion contract callers. */
interface AgentAccountDeletionExperience : AgentAccountDeletionState, AgentAccountDeletionCommands
