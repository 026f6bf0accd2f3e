package space.pritezo.app.ui.state

/** Focused account data export contract for Settings account data export callers. */
interface AgentAccountDataExportExperience : AgentAccountDataExportState, AgentAccountDataExportCommands
