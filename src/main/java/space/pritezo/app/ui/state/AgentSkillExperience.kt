package space.pritezo.app.ui.state

/** Account-skill state and operations. */
interface AgentSkillExperience : AgentSkillState, AgentSkillCommands
