package space.pritezo.app.data

/**
 * Implementations must satisfy all three interfaces at once, as TaskConnectedSkillsDelegate does.
 */
interface TaskConnectedSkillsCapability :
    // Composite capability over connected apps and account skills.
    TaskConnectedAccountCapability,
    TaskAccountSkillDiscoveryCapability,
    TaskAccountSkillLifecycleCapability
