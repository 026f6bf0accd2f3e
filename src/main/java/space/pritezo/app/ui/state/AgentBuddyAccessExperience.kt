package space.pritezo.app.ui.state

/** Focused Buddy-access contract for settings callers. */
interface AgentBuddyAccessExperience : AgentBuddyAccessState, AgentBuddyAccessCommands
