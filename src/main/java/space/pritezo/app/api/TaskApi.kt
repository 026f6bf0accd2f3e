/*
 * Combines many feature-specific API interfaces into one type, so a single implementation or
 * reference covers account, session, memory, artifact, scheduling, billing, browser tab and text
 * channel operations.
 */
package space.pritezo.app.api

interface TaskApi :
    AccountFileApi,
    AccountDataExportApi,
    AccountDeletionApi,
    AccountApi,
    BuddyIdentityApi,
    HumanCoreApi,
    MemoryApi,
    SessionApi,
    LiveHandoffApi,
    EditableArtifactApi,
    VisualArtifactApi,
    SessionAttachmentApi,
    AccountSkillApi,
    ScheduledWorkApi,
    ConnectedAccountApi,
    EntitlementApi,
    MembershipBillingApi,
    CapabilityPreferencesApi,
    KeptBrowserTabsApi,
    AiContentObservabilityApi,
    TextChannelApi
