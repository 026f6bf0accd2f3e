/*
 * Implements the connected-apps and account-skill capability by forwarding each call, with its
 * arguments unchanged, to one of two repositories on the owner composition. Connected-account
 * calls go to connectedAccountRepository and skill calls go to accountSkillRepository. The class
 * keeps no state of its own. Both repository properties are read from the owner on every call, so
 * whatever the owner holds at call time gets the work.
 */
package space.pritezo.app.data

internal class TaskConnectedSkillsDelegate(
    private val owner: TaskRepositoryComposition,
) : TaskConnectedSkillsCapability {
    override suspend fun refreshConnectedApps() = owner.connectedAccountRepository.refreshConnectedApps()

    /**
     * The null default for origin comes from the interface declaration, because an override may
     * not restate it.
     */
    override suspend fun connectProvider(
        providerKey: String,
        origin: ConnectedAppConnectionOrigin?,
    ): ConnectedAccountConnectOutcome? = owner.connectedAccountRepository.connectProvider(providerKey, origin)

    /**
     * Named arguments pin each of the three String values to its parameter, so a reordering of the
     * repository's parameters cannot silently swap flowId and providerKey.
     */
    override suspend fun confirmConnectedProvider(
        flowId: String,
        providerKey: String,
        connectionId: String?,
    ): ConnectedAppConnectionOrigin? = owner.connectedAccountRepository.confirmConnectedProvider(
        flowId = flowId,
        providerKey = providerKey,
        connectionId = connectionId,
    )

    override suspend fun disconnectProvider(providerKey: String) = owner.connectedAccountRepository.disconnectProvider(providerKey)

    override suspend fun disconnectAllProviderConnections(providerKey: String) =
        owner.connectedAccountRepository.disconnectAllProviderConnections(providerKey)

    /**
     * Expression bodies take their return types from the repository calls, so each repository
     * method must return the type that the skill interfaces declare.
     */
    override suspend fun refreshAccountSkills(
        query: String?,
        category: String?,
        limit: Int?,
    ) = owner.accountSkillRepository.refreshAccountSkills(query, category, limit)

    /**
     * The capability name differs from the repository method, which is searchCatalog.
     */
    override suspend fun searchAccountSkillCatalog(query: String?) =
        owner.accountSkillRepository.searchCatalog(query)

    override suspend fun loadAccountSkill(skillSlug: String) =
        owner.accountSkillRepository.loadAccountSkill(skillSlug)

    override suspend fun importAccountSkill(source: String, approvedContentHash: String?) =
        owner.accountSkillRepository.importAccountSkill(source, approvedContentHash)

    /**
     * This is the only non-suspending method in this class, so it can be called outside a
     * coroutine.
     */
    override fun dismissAccountSkillReview() = owner.accountSkillRepository.dismissPendingReview()

    override suspend fun updateAccountSkill(skillSlug: String, expectedVersion: Int) =
        owner.accountSkillRepository.updateAccountSkill(skillSlug, expectedVersion)

    override suspend fun disableAccountSkill(skillSlug: String, expectedVersion: Int) =
        owner.accountSkillRepository.disableAccountSkill(skillSlug, expectedVersion)

    override suspend fun enableAccountSkill(skillSlug: String, expectedVersion: Int) =
        owner.accountSkillRepository.enableAccountSkill(skillSlug, expectedVersion)

    override suspend fun removeAccountSkill(skillSlug: String, expectedVersion: Int) =
        owner.accountSkillRepository.removeAccountSkill(skillSlug, expectedVersion)

    override suspend fun editAccountSkill(
        skillSlug: String,
        expectedVersion: Int,
        content: String,
        rationale: String,
    ) = owner.accountSkillRepository.editAccountSkill(skillSlug, expectedVersion, content, rationale)

    /**
     * expectedVersion and targetVersion are both Int, so naming them stops a swap that would still
     * compile. For example, naming prevents expected 5 and target 3 from being passed the wrong
     * way round.
     */
    override suspend fun undoAccountSkill(
        skillSlug: String,
        expectedVersion: Int,
        targetVersion: Int,
        rationale: String,
    ) = owner.accountSkillRepository.undoAccountSkill(
        skillSlug = skillSlug,
        expectedVersion = expectedVersion,
        targetVersion = targetVersion,
        rationale = rationale,
    )

    override suspend fun forgetAccountSkill(
        skillSlug: String,
        expectedVersion: Int,
        rationale: String,
    ) = owner.accountSkillRepository.forgetAccountSkill(skillSlug, expectedVersion, rationale)
}
