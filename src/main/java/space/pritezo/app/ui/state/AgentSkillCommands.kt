/*
 * Merges the account-skill discovery and lifecycle command interfaces into one type and adds no
 * members.
 */
package space.pritezo.app.ui.state

interface AgentSkillCommands :
    AgentAccountSkillDiscoveryCommands,
    AgentAccountSkillLifecycleCommands
