package space.pritezo.app.ui.state

/** Focused relationship-memory contract for Agent callers. */
interface AgentRelationshipExperience : AgentRelationshipState, AgentRelationshipCommands
