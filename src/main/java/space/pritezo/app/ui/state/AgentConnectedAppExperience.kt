package space.pritezo.app.ui.state

/** Focused connected-app contract for app-integration settings callers. */
interface AgentConnectedAppExperience : AgentConnectedAppState, AgentConnectedAppCommands
