/*
 * Presents many separate account, session, artifact, billing and channel API interfaces as one
 * client object. Each interface is delegated to its own Ktor implementation. All of those
 * implementations are built around a single request executor. The public constructor builds that
 * executor from its arguments and passes it to the private constructor, so every delegated call
 * shares one HTTP client, token provider and metadata source.
 */
package space.pritezo.app.api

import io.ktor.client.HttpClient

/**
 * Private so that callers cannot supply their own executor; every delegate receives this same
 * executor instance when the client is constructed.
 */
class TaskApiClient private constructor(
    executor: KtorRequestExecutor,
) : TaskApi,
    AccountFileApi by KtorAccountFileApi(executor),
    AccountDataExportApi by KtorAccountDataExportApi(executor),
    AccountDeletionApi by KtorAccountDeletionApi(executor),
    AccountApi by KtorAccountApi(executor),
    BuddyIdentityApi by KtorBuddyIdentityApi(executor),
    HumanCoreApi by KtorHumanCoreApi(executor),
    MemoryApi by KtorMemoryApi(executor),
    SessionApi by KtorSessionApi(executor),
    LiveHandoffApi by KtorLiveHandoffApi(executor),
    EditableArtifactApi by KtorEditableArtifactApi(executor),
    VisualArtifactApi by KtorVisualArtifactApi(executor),
    SessionAttachmentApi by KtorSessionAttachmentApi(executor),
    AccountSkillApi by KtorAccountSkillApi(executor),
    ScheduledWorkApi by KtorScheduledWorkApi(executor),
    ConnectedAccountApi by KtorConnectedAccountApi(executor),
    EntitlementApi by KtorEntitlementApi(executor),
    MembershipBillingApi by KtorMembershipBillingApi(executor),
    CapabilityPreferencesApi by KtorCapabilityPreferencesApi(executor),
    KeptBrowserTabsApi by KtorKeptBrowserTabsApi(executor),
    AiContentObservabilityApi by KtorAiContentObservabilityApi(executor),
    TextChannelApi by KtorTextChannelApi(executor) {
    /**
     * A caller passing only baseUrl, tokenProvider and httpClient gets
     * DefaultRequestMetadataProvider for request metadata and "desktop" as the platform string.
     */
    constructor(
        baseUrl: String,
        tokenProvider: AuthTokenProvider,
        httpClient: HttpClient,
        requestIds: RequestMetadataProvider = DefaultRequestMetadataProvider,
        clientPlatform: String = "desktop",
    ) : this(
        executor = KtorRequestExecutor(
            baseUrl = baseUrl,
            tokenProvider = tokenProvider,
            httpClient = httpClient,
            requestIds = requestIds,
            clientPlatform = clientPlatform,
        ),
    )
}
