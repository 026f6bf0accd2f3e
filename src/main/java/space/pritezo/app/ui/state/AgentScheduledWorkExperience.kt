package space.pritezo.app.ui.state

/** Scheduled work state and operations. */
interface AgentScheduledWorkExperience : AgentScheduledWorkState, AgentScheduledWorkCommands
