/*
 * Drives BackendAgentExperience end to end against the stub server from StubFixture. Each test
 * signs in a fresh account through signedInExperience, can seed it by chatting through tell, and
 * then calls experience commands. It then blocks in await until the matching StateFlow shows the
 * expected state. Tests that check the UI render DesktopSettingsRoute through settingsAt inside
 * runComposeUiTest and look for text. lockReleased is slept between saves that follow each other
 * closely, each experience built is cancelled after its test by closeExperiences, and the
 * class-wide stub server is closed once in stop.
 */
package space.pritezo.app.ui.state

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import io.ktor.client.HttpClient
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.http.HttpMethod
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.AfterAll
import space.pritezo.StubFixture
import space.pritezo.app.api.SendSessionMessageRequestDto
import space.pritezo.app.api.TaskApiClient
import space.pritezo.app.data.AccountSkillCatalogState
import space.pritezo.app.data.BuddyCoreScreenState
import space.pritezo.app.data.BuddyEmailAddressState
import space.pritezo.app.data.BuddyEmailClaimOutcome
import space.pritezo.app.data.HumanCoreDraft
import space.pritezo.app.data.MemoryScreenState
import space.pritezo.app.data.ScheduleRunOutcome
import space.pritezo.app.data.ScreenState
import space.pritezo.app.data.lastRunOutcome
import space.pritezo.app.data.outcome
import space.pritezo.app.data.hasBuddyAccess
import space.pritezo.app.ui.model.UsageSnapshot
import space.pritezo.app.ui.navigation.AgentRoute
import space.pritezo.app.ui.settings.AccountSkillProductAction
import space.pritezo.app.ui.settings.productActions
import space.pritezo.app.ui.settings.EmailNoticeChoice
import space.pritezo.app.ui.settings.NotificationSettingsState
import space.pritezo.app.ui.settings.ScheduledTaskEditPolicy
import space.pritezo.app.ui.settings.TextPairingState
import space.pritezo.desktop.DesktopSettingsRoute
import space.pritezo.desktop.DesktopSetupGate
import space.pritezo.desktop.DesktopUpdateState
import space.pritezo.desktop.DesktopUpdatesSection
import space.pritezo.desktop.VxbeDesktopTheme
import space.pritezo.desktop.desktopSetupGate
import stubs.StubSessions
import stubs.StubState

/** A fresh account signed in to the stand-in, with the experience built as DesktopSignedInRuntimeFactory builds it. */
internal class SignedInExperience(
    val accountId: String,
    val api: TaskApiClient,
    val experience: BackendAgentExperience,
    private val scope: CoroutineScope,
) : AutoCloseable {
    /**
     * Cancelling the scope stops every coroutine the experience launched on it, so one test's
     * background loads don't keep running against the shared stub server.
     */
    override fun close() = scope.cancel()
}

/** Signs a fresh account in ([paid] set by test code only), runs [seed], then builds the experience. */
internal fun StubFixture.signedInExperience(
    paid: Boolean = true,
    http: HttpClient = httpClient,
    seed: suspend (TaskApiClient) -> Unit = {},
): SignedInExperience {
    // A random id keeps each test's account apart, since StubState and StubSessions are global and
    // shared by every test on the stub server.
    val accountId = "acct-${UUID.randomUUID()}"
    // Marking the account paid before sign-in means the experience's first access and usage loads
    // already see a paid plan; the access-gate test passes false and adds the id later.
    if (paid) StubState.paidAccounts += accountId
    val api = api(signIn(accountId), http)
    // seed runs before the experience is built, so whatever it creates is already there for the
    // experience's startup loads; the 20-second timeout turns a hung seed into a failure rather
    // than a stuck test.
    runBlocking { withTimeout(20.seconds) { seed(api) } }
    // SupervisorJob keeps one failing child coroutine from cancelling the experience's other jobs;
    // the whole scope ends only through SignedInExperience.close.
    val scope = CoroutineScope(SupervisorJob())
    return SignedInExperience(accountId, api, BackendAgentExperience(scope = scope, api = api, repository = repository(api)), scope)
}

/** Says [texts] in a new conversation (or [into] one) and waits for each reply, so the stand-in has done their work. */
internal suspend fun TaskApiClient.tell(vararg texts: String, into: String? = null): String {
    // Without into, a new session is created; the returned id lets a later call add messages to
    // the same conversation.
    val sessionId = into ?: createAgentSession().session.sessionId
    texts.forEach { text ->
        val replies = listSessionMessages(sessionId).messages.count { it.role != "user" }
        sendSessionMessage(SendSessionMessageRequestDto(sessionId = sessionId, text = text))
        // Polls every 50 ms with no timeout of its own, so a missing reply hangs until a caller's
        // timeout (such as the 20 seconds around seed) ends it.
        while (listSessionMessages(sessionId).messages.count { it.role != "user" } <= replies) delay(50)
    }
    return sessionId
}

/** Repositories publish their result just before they release their save lock; a next command waits that out. */
internal fun lockReleased() = Thread.sleep(50)

/**
 * Blocks until the flow holds a value matching predicate and returns it; first checks the current
 * value too, so an already matching state returns at once. The value is wrapped in a one-item list
 * so that a matching null can be told apart from the null withTimeoutOrNull gives after 20
 * seconds, when the AssertionError reports the flow's value at that moment.
 */
internal fun <T> StateFlow<T>.await(predicate: (T) -> Boolean): T =
    (runBlocking { withTimeoutOrNull(20.seconds) { listOf(first(predicate)) } } ?: throw AssertionError("still $value")).single()

/** Settings jobs (access gate, memory, buddy core, apps, preferences, skills, scheduled work). */
@OptIn(ExperimentalTestApi::class)
class SettingsJobsTest {
    // One StubFixture serves every test in the class; stop closes it after the last test.
    companion object {
        private val stub = StubFixture()

        @JvmStatic
        @AfterAll
        fun stop() = stub.close()
    }

    // Every experience signedIn builds, so closeExperiences can cancel all of them after the test.
    private val opened = mutableListOf<SignedInExperience>()

    @AfterTest
    fun closeExperiences() = opened.forEach { it.close() }

    // Tests go through this instead of the fixture function directly, so each experience is
    // registered for cleanup.
    private fun signedIn(paid: Boolean = true, http: HttpClient = stub.httpClient, seed: suspend (TaskApiClient) -> Unit = {}) =
        stub.signedInExperience(paid, http, seed).also(opened::add)

    /** The Settings tab at [route] as VxbeDesktopAppRenderer shows it, following its own navigation. */
    private fun ComposeUiTest.settingsAt(experience: BackendAgentExperience, route: AgentRoute) {
        // Kept in Compose state so that when the route callback passed below stores a new route,
        // the settings tab recomposes at it, as it would after in-app navigation.
        val current = mutableStateOf(route)
        setContent {
            VxbeDesktopTheme(darkTheme = false) {
                // Arguments are positional; the last lambda is the navigation callback that writes
                // into current, while the others are fixed as no-op lambdas or idle values.
                DesktopSettingsRoute(
                    experience, current.value, false, NotificationSettingsState(), {},
                    DesktopUpdatesSection(false, "test", DesktopUpdateState.Idle, {}, {}), {}, { null }, {}, { current.value = it },
                )
            }
        }
    }

    @Test
    fun `unpaid account stays at the access gate, paid one is held by setup until its address is claimed`() {
        // Unpaid at sign-in, so the first loads see no access and the free plan.
        val signed = signedIn(paid = false)
        val experience = signed.experience
        // Waiting for Loaded first means the no-access check is made on the loaded answer, not on
        // the initial loading state.
        assertFalse(experience.buddyAccess.await { it is ScreenState.Loaded }.hasBuddyAccess())
        assertFalse(experience.initialConversationLoadComplete.value)
        assertEquals(UsageSnapshot("Free", "$0.00 of usage left"), experience.usage.await { it.planName == "Free" })

        // Changing the paid set on the stub alters nothing locally until refreshBuddyAccess asks
        // again.
        StubState.paidAccounts += signed.accountId
        experience.refreshBuddyAccess()
        experience.buddyAccess.await { it.hasBuddyAccess() }
        experience.usage.await { it.planName == "Member" }
        experience.sessionSwitcher.await { it.threads.isNotEmpty() }
        // A paid account whose setup is unfinished reports Pending, which holds Home behind
        // FinishSetup while Privacy stays reachable.
        val pending = experience.accountSetup.await { it == AccountSetupStatus.Pending }
        assertEquals(DesktopSetupGate.FinishSetup, desktopSetupGate(true, true, pending, AgentRoute.Home))
        assertEquals(DesktopSetupGate.None, desktopSetupGate(true, true, pending, AgentRoute.Privacy))

        // Setup is finished on the web setup page the program opens, as the account the browser is signed in as.
        StubSessions.defaultAccountId = signed.accountId
        // Keeps the configured setup URL's path and query but swaps its origin for the stub
        // server's setup origin, so the request reaches the running stub.
        val setupPage = java.net.URI(stub.configuration.webSetupUrl).run { java.net.URI(stub.server.setupOrigin + rawPath + "?" + rawQuery) }
        // The JDK client follows no redirects by default; only the 200 status is checked, so the
        // body is discarded.
        val page = java.net.http.HttpClient.newHttpClient()
            .send(java.net.http.HttpRequest.newBuilder(setupPage).build(), java.net.http.HttpResponse.BodyHandlers.discarding())
        assertEquals(200, page.statusCode())
        // The local state moves to Done only after this explicit refresh.
        experience.refreshAccountSetup()
        val done = experience.accountSetup.await { it == AccountSetupStatus.Done }
        assertEquals(DesktopSetupGate.None, desktopSetupGate(true, true, done, AgentRoute.Home))
    }

    @Test
    fun `memory section loads and an item is deleted`() {
        // Two facts are told before startup, so the first memory load should find exactly two
        // items.
        val signed = signedIn { it.tell("remember I drink tea", "remember I walk at six") }
        val experience = signed.experience
        val loaded = experience.memoryScreenState.await { (it as? MemoryScreenState.Loaded)?.items?.size == 2 }
        val tea = (loaded as MemoryScreenState.Loaded).items.first { it.summary == "I drink tea" }
        // The same fact must also reach the memory flow, where its id equals the screen item's
        // entryId.
        experience.memory.await { items -> items.any { it.id == tea.entryId && it.text == "I drink tea" } }

        experience.deleteMemory(tea.entryId)
        // Also waiting for deletingEntryId to clear means the check runs after the delete has
        // finished, not just after the item is hidden.
        val after = experience.memoryScreenState.await {
            it is MemoryScreenState.Loaded && it.deletingEntryId == null && it.items.none { item -> item.entryId == tea.entryId }
        } as MemoryScreenState.Loaded
        assertEquals(listOf("I walk at six"), after.items.map { it.summary })

        // Job 29: a fact kept in a chat after startup shows once the Memory page opens.
        runBlocking { signed.api.tell("remember I swim on Sundays") }
        runComposeUiTest {
            settingsAt(experience, AgentRoute.Memory)
            // Waits up to 15 seconds for exactly one match, so a duplicated entry fails as surely
            // as a missing one.
            waitUntilExactlyOneExists(hasText("I swim on Sundays"), 15_000)
        }
    }

    @Test
    fun `buddy core is renamed, the human core saved and an address claimed`() {
        val experience = signedIn().experience
        // The address part turning Available marks the buddy core screen as fully loaded before
        // any change is made.
        experience.buddyCore.await { (it as? BuddyCoreScreenState.Loaded)?.emailAddress is BuddyEmailAddressState.Available }

        experience.renameBuddy("Pip")
        // Waiting for !renaming ensures the rename has finished before the human core is saved.
        experience.buddyCore.await { it is BuddyCoreScreenState.Loaded && it.buddyName == "Pip" && !it.renaming }
        lockReleased()
        experience.saveHumanCore(HumanCoreDraft(preferredName = "Ada", timezone = "Europe/Oslo", aboutYou = "Likes maps"))
        val saved = experience.buddyCore.await {
            it is BuddyCoreScreenState.Loaded && !it.saving && it.humanCore?.preferredName == "Ada"
        } as BuddyCoreScreenState.Loaded
        assertEquals("Europe/Oslo", saved.humanCore?.timezone)
        assertEquals("Likes maps", saved.humanCore?.aboutYou)
        lockReleased()

        // A random 8-character suffix keeps the requested address from being one another test on
        // the shared stub already claimed.
        experience.claimBuddyEmailAddress("pip${UUID.randomUUID().toString().take(8)}")
        // outcome stays null until the claim is answered, so this wait ends on either result; the
        // next line then requires Claimed.
        val claimed = (experience.buddyCore.await {
            ((it as? BuddyCoreScreenState.Loaded)?.emailAddress as? BuddyEmailAddressState.Available)?.outcome != null
        } as BuddyCoreScreenState.Loaded).emailAddress as BuddyEmailAddressState.Available
        assertEquals(BuddyEmailClaimOutcome.Claimed, claimed.outcome)
        assertTrue(claimed.address.orEmpty().startsWith("pip"))
    }

    @Test
    fun `an app is connected through the browser step and its connections disconnected`() {
        val experience = signedIn { api -> // another app stays connected throughout
            val started = api.startConnectedAccountConnection(space.pritezo.app.api.StartConnectedAccountConnectionRequestDto("stub-mail"))
            // Fetching the authorization address plays the browser step, and confirm is only
            // called after it, so stub-mail is connected before the experience starts.
            java.net.http.HttpClient.newHttpClient().send(
                java.net.http.HttpRequest.newBuilder(java.net.URI(started.userAuthorization!!.authorizationUrl!!)).build(),
                java.net.http.HttpResponse.BodyHandlers.discarding(),
            )
            api.confirmConnectedAccountConnection(space.pritezo.app.api.ConfirmConnectedAccountConnectionRequestDto(started.flow.flowId, "stub-mail"))
        }.experience
        // stub-calendar appearing in the list means the apps have loaded before connectApp is
        // called.
        experience.connectedApps.await { apps -> apps.any { it.id == "stub-calendar" } }

        experience.connectApp("stub-calendar")
        // connectApp publishes the authorization to open; it is non-null only while the flow waits
        // for completion.
        val authorization = experience.connectedAppAuthorization.await { it != null }!!
        // The person grants access on the page the authorization address opens.
        // No program listens for the completion link here, so the page hands it to nobody.
        val channel = System.setProperty("vxbe.stub.deeplinkChannel", stub.dataDir.resolve("no-channel.properties").toString())
        try {
            val page = java.net.http.HttpClient.newHttpClient().send(
                java.net.http.HttpRequest.newBuilder(java.net.URI(authorization.authorizationUrl)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString(),
            )
            assertEquals(200, page.statusCode())
        } finally {
            if (channel == null) System.clearProperty("vxbe.stub.deeplinkChannel") else System.setProperty("vxbe.stub.deeplinkChannel", channel)
        }
        // Completes the flow by hand with the flow id and provider key taken from the published
        // authorization.
        experience.completeConnectedAppAuthorization(authorization.flowId, authorization.providerKey)
        experience.connectedApps.await { apps -> apps.single { it.id == "stub-calendar" }.isConnected }
        // The pending authorization must be cleared once the app shows as connected.
        experience.connectedAppAuthorization.await { it == null }

        // Disconnecting every stub-calendar connection must leave the stub-mail connection made in
        // seed untouched.
        experience.disconnectAllAppConnections("stub-calendar")
        val done = (experience.connectedAppsState.await { (it as? ScreenState.Loaded)?.content?.message != null } as ScreenState.Loaded).content
        assertEquals("Stand-in Calendar is disconnected. Reconnect the one account you want Buddy to use." to false, done.message to done.messageIsError)
        assertEquals(listOf("stub-mail"), done.connectedAccounts.map { it.serviceKey })
    }

    @Test
    fun `a capability is switched off, a change made elsewhere wins, and a kept tab is closed`() {
        // The preference calls that have had their answer, by method.
        val answered = MutableStateFlow(emptyList<HttpMethod>())
        // A copy of the stub client with a plugin that records the method of each answered call to
        // the capability-preferences path, so the test can wait for a save to reach the server
        // rather than for local state.
        val http = stub.httpClient.config {
            install(createClientPlugin("AnsweredPreferenceCalls") {
                onResponse { response ->
                    if (response.call.request.url.encodedPath.endsWith("/capability-preferences")) answered.update { it + response.call.request.method }
                }
            })
        }
        val signed = signedIn(http = http) { it.tell("keep tab https://example.org/news") }
        val experience = signed.experience
        experience.capabilityPreferences.await { it.isNotEmpty() }
        experience.setCapabilityEnabled("weather_read", false)
        // The other device reads the revision only once this save has landed.
        answered.await { HttpMethod.Patch in it }
        // Re-reads the current value on each call; single fails if weather_read appears other than
        // once.
        val weather = { experience.capabilityPreferences.value.single { it.capability == "weather_read" }.state }
        assertEquals(space.pritezo.app.ui.model.CapabilityPreferenceState.Disabled, weather())

        // Another device turns it back on; the next local change meets the newer revision.
        runBlocking {
            // Saves through the API with the revision just read, moving the server's revision past
            // the one the experience holds.
            val stored = signed.api.getCapabilityPreferences().capabilityPreferences
            signed.api.updateCapabilityPreferences(
                space.pritezo.app.api.UpdateCapabilityPreferencesRequestDto(stored.withCapabilityEnabled("weather_read", true)),
                stored.revision,
            )
        }
        // The experience still holds the older revision, so this save meets the conflict.
        experience.setCapabilityEnabled("workspace", false)
        // The conflicting change is reported rather than applied, and weather_read then reads back
        // as the Enabled value saved elsewhere.
        assertTrue(experience.capabilityPreferencesStatus.await { it.message != null }.message!!.contains("changed somewhere else"))
        assertEquals(space.pritezo.app.ui.model.CapabilityPreferenceState.Enabled, weather())

        // Kept tabs are loaded only on request, so they are refreshed before the tab kept in seed
        // is looked for.
        experience.refreshKeptBrowserTabs()
        val tab = experience.keptBrowserTabs.await { (it as? ScreenState.Loaded)?.content?.tabs?.isNotEmpty() == true }
            .let { (it as ScreenState.Loaded).content.tabs.single() }
        assertEquals("https://example.org/news", tab.address)
        experience.requestKeptBrowserTabClose(tab.ref)
        // Waits for both the empty list and a cleared closingRef, so the close has fully finished.
        experience.keptBrowserTabs.await { (it as? ScreenState.Loaded)?.content?.let { c -> c.tabs.isEmpty() && c.closingRef == null } == true }
    }

    @Test
    fun `the privacy switch is saved`() {
        val experience = signedIn().experience
        // Starts from a loaded, editable switch that is confirmed off.
        experience.aiContentObservabilityPreference.await { it.canEdit && it.confirmedEnabled == false }
        experience.setAiContentObservabilityEnabled(true)
        val saved = experience.aiContentObservabilityPreference.await { !it.saving && it.confirmedEnabled == true }
        // One save from the starting state leaves the confirmed version at 2.
        assertEquals(2L, saved.confirmedVersion)
    }

    @Test
    fun `the e-mail notice level is saved and a text channel is paired and disconnected`() {
        val signed = signedIn()
        val experience = signed.experience
        // The notice level is read back from the capability preferences below, so those are loaded
        // first.
        experience.capabilityPreferences.await { it.isNotEmpty() }
        experience.setEmailNoticeChoice(EmailNoticeChoice.NeedsYouOnly)
        experience.emailNoticePreference.await { !it.saving && it.choice == EmailNoticeChoice.NeedsYouOnly }
        // The startup refresh may still be finishing and show the choice before its save lands.
        runBlocking {
            withTimeout(20.seconds) {
                // Polls the stored level every 50 ms, within 20 seconds, so the test goes on only
                // once the server holds the new level.
                while (signed.api.getCapabilityPreferences().capabilityPreferences.emailNoticeLevel != "needs_you_only") delay(50)
            }
        }

        experience.setTextPairingPhoneNumber("+47 912 34 567")
        experience.requestTextPairingCode()
        // A code appears only once the request has finished, so !requesting and a non-null code
        // together mark success.
        val paired = experience.textPairing.await { !it.requesting && it.code != null }
        assertEquals(6, paired.code!!.length)
        lockReleased()
        experience.disconnectText()
        // Equal to a default TextPairingState, so nothing from the pairing is left behind after
        // the disconnect.
        assertEquals(TextPairingState(), experience.textPairing.await { it.code == null && !it.disconnecting })
    }

    @Test
    fun `a catalog skill is found, imported and disabled, one from elsewhere added after the person's OK`() {
        val experience = signedIn().experience
        experience.searchAccountSkillCatalog("tide tables")
        // A search with no matches gives the Empty state, not Loaded with an empty list.
        experience.accountSkillCatalog.await { it is AccountSkillCatalogState.Empty }
        experience.searchAccountSkillCatalog("trip")
        val found = experience.accountSkillCatalog.await { it is AccountSkillCatalogState.Loaded } as AccountSkillCatalogState.Loaded
        // single requires the search to return exactly one skill.
        val candidate = found.skills.single()
        experience.importAccountSkill(candidate.importReference)
        // addedReferences marks catalog entries already imported, so this waits for the import to
        // be seen by the catalog.
        experience.accountSkillCatalog.await { (it as? AccountSkillCatalogState.Loaded)?.addedReferences?.contains(candidate.importReference) == true }
        val skill = (experience.accountSkills.await { (it as? ScreenState.Loaded)?.content?.skills?.size == 1 } as ScreenState.Loaded)
            .content.skills.single()
        assertTrue(skill.enabled)
        experience.loadAccountSkill(skill.slug)
        val inspected = (experience.accountSkills.await { (it as? ScreenState.Loaded)?.content?.selectedSkill != null } as ScreenState.Loaded)
            .content.selectedSkill!!
        // Update must be the first action offered for the imported catalog skill.
        assertEquals(AccountSkillProductAction.Update, inspected.productActions().first())

        // Disabling names both slug and version of the skill.
        experience.disableAccountSkill(skill.slug, skill.version)
        val off = (experience.accountSkills.await { (it as? ScreenState.Loaded)?.content?.skills?.singleOrNull()?.enabled == false } as ScreenState.Loaded)
            .content.skills.single()

        // An address outside the catalog is not imported at once; it produces a pending review
        // that must carry findings.
        experience.importAccountSkill("https://example.org/skills/tide-tables")
        val review = experience.accountSkillPendingReview.await { it != null }!!
        assertTrue(review.review.findings.isNotEmpty())
        // Importing again with the reviewed content hash is the person's OK for that exact
        // content.
        experience.importAccountSkill(review.source, review.review.contentHash)
        experience.accountSkills.await { (it as? ScreenState.Loaded)?.content?.skills?.size == 2 }
        // Removes the disabled skill, leaving only the one added after review.
        experience.removeAccountSkill(off.slug, off.version)
        experience.accountSkills.await { (it as? ScreenState.Loaded)?.content?.skills?.none { s -> s.slug == off.slug } == true }

        // The recommendations (an empty search) are kept, and still shown while the catalog can't be reached.
        experience.searchAccountSkillCatalog("")
        experience.accountSkillCatalog.await { it is AccountSkillCatalogState.Loaded && it.query.isEmpty() && it.message == null }
        // The search inside whileStopped cannot reach the catalog, so the state gains a message,
        // while the skills kept from the earlier empty search must still include the imported
        // candidate.
        val offline = runBlocking {
            stub.whileStopped {
                experience.searchAccountSkillCatalog("")
                experience.accountSkillCatalog.await { (it as? AccountSkillCatalogState.Loaded)?.message != null }
            }
        } as AccountSkillCatalogState.Loaded
        assertTrue(offline.skills.any { it.importReference == candidate.importReference })
    }

    @Test
    fun `a scheduled task is paused, resumed, run now and deleted from its page`() {
        // Filled by seed so a later message can go into the same conversation.
        var conversation = ""
        val signed = signedIn { conversation = it.tell("remind me to water the plants", "remind me to call mum") }
        val experience = signed.experience
        // Splits the two tasks in list order; task is exercised below, and other must still be
        // listed after task is deleted.
        val (task, other) = (experience.scheduledTasks.await { (it as? ScreenState.Loaded)?.content?.tasks?.size == 2 }
            as ScreenState.Loaded).content.tasks
        // Reads task from the current snapshot without waiting; await predicates call it and
        // ignore the value they are given.
        fun status() = (experience.scheduledTasks.value as? ScreenState.Loaded)?.content?.tasks?.singleOrNull { it.scheduledTaskId == task.scheduledTaskId }

        experience.pauseScheduledTask(task.scheduledTaskId)
        experience.scheduledTasks.await { status()?.status == "paused" }
        experience.resumeScheduledTask(task.scheduledTaskId)
        experience.scheduledTasks.await { status()?.status == "active" }
        experience.runScheduledTaskNow(task.scheduledTaskId)
        // The result of a run-now is read back from the task's lastRunOutcome.
        experience.scheduledTasks.await { status()?.lastRunOutcome == ScheduleRunOutcome.Succeeded }
        // Run history is loaded separately, into recentRuns, only on request.
        experience.loadScheduledTaskRunHistory(task.scheduledTaskId)
        val runs = (experience.scheduledTasks.await { (it as? ScreenState.Loaded)?.content?.recentRuns?.isNotEmpty() == true }
            as ScreenState.Loaded).content.recentRuns
        assertEquals(ScheduleRunOutcome.Succeeded, runs.single().outcome)
        // A new schedule saved from Edit shows its own summary and next run.
        val daily = ScheduledTaskEditPolicy.createSchedule("recurring", "", "", "UTC", "every day at 9").schedule
        experience.updateScheduledTask(task.scheduledTaskId, wakePolicy = daily)
        val edited = experience.scheduledTasks.await { status()?.userFacingSummary == "Every day at 9" }.let { status()!! }
        // nextRunAt is an ISO instant; read in UTC it must fall at 09:00, the time the schedule
        // was made for.
        assertTrue(java.time.Instant.parse(edited.nextRunAt).atZone(java.time.ZoneOffset.UTC).run { hour == 9 && minute == 0 })

        // Job 36: a task asked for in the conversation after startup shows once the page opens.
        runBlocking { signed.api.tell("remind me to feed the cat", into = conversation) }
        runComposeUiTest {
            settingsAt(experience, AgentRoute.ScheduledTasks)
            waitUntilExactlyOneExists(hasText("to feed the cat"), 15_000)
        }

        // Job 36: Delete on the task's page goes back to the list, where the other task shows.
        runComposeUiTest {
            // Starts on the task's detail page; after Delete, the route callback in settingsAt
            // moves the view to the list.
            settingsAt(experience, AgentRoute.ScheduledTaskDetail(task.scheduledTaskId))
            onNodeWithText("Delete").performClick()
            waitUntilExactlyOneExists(hasText(other.title), 15_000)
        }
    }
}
