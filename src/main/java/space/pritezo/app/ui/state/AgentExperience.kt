package space.pritezo.app.ui.state

/**
 * Collects the complete frontend-facing agent experience behavior.
 */
interface AgentExperience :
    AgentAccountFilesExperience,
    AgentKeptBrowserTabsExperience,
    AgentConversationExperience,
    AgentConversationReplyCommands,
    AgentRelationshipExperience,
    AgentConnectedAppExperience,
    AgentPreferenceExperience,
    AgentSkillExperience,
    AgentScheduledWorkExperience,
    AgentDocumentExperience,
    AgentBuddyAccessExperience,
    AgentAccountSetupExperience,
    AgentAccountDataExportExperience,
    AgentTextChannelExperience,
    AgentAccountDeletionExperience
