// Backend stand-in: the in-memory state the stand-in server keeps per signed-in account
// (sessions, messages, uploaded bytes, artifacts, memory, skills, connected accounts, scheduled
// tasks, preferences). Nothing here is canned: everything starts empty and is made by the calls.
package stubs

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import space.pritezo.app.api.ActivityItemDto
import space.pritezo.app.api.BuddyMessageDto
import space.pritezo.app.api.BuddyPreviousEmailAddressDto
import space.pritezo.app.api.CapabilityPreferencesDto
import space.pritezo.app.api.ConnectedAccountConnectionFlowDto
import space.pritezo.app.api.ConnectedAccountDto
import space.pritezo.app.api.HumanCoreDocumentDto
import space.pritezo.app.api.ModelWorkingTodoSnapshotDto
import space.pritezo.app.api.NeedsYouCheckInDto
import space.pritezo.app.api.PublicKeptBrowserTabDto
import space.pritezo.app.api.PublicRelationshipMemoryItemDto
import space.pritezo.app.api.PublicStatedShorthandDto
import space.pritezo.app.api.RuntimeSkillDto
import space.pritezo.app.api.RunningActionDto
import space.pritezo.app.api.ScheduledTaskDto
import space.pritezo.app.api.ScheduledTaskRunDto
import space.pritezo.app.api.SessionAttachmentDto
import space.pritezo.app.api.VisualArtifactDto
import space.pritezo.app.api.dto.EditableArtifactDto
import space.pritezo.app.api.dto.LiveHandoffProjectionDto

/**
 * All accounts the stand-in has seen. Billing stays unpaid: only test code may add an account id
 * to [paidAccounts]; no setting, argument or start of the server does.
 */
object StubState {
    /** Account ids that answer as paid. Written only by tests. */
    val paidAccounts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val accounts = ConcurrentHashMap<String, StubAccount>()

    fun account(accountId: String): StubAccount = accounts.computeIfAbsent(accountId, ::StubAccount)

    internal fun allAccounts(): List<StubAccount> = accounts.values.toList()

    /** Forgets everything kept for [accountId] (account deletion). */
    fun forget(accountId: String) {
        accounts.remove(accountId)
        paidAccounts.remove(accountId)
    }
}

internal fun newStubId(prefix: String): String = prefix + "_" + UUID.randomUUID().toString().replace("-", "").take(20)

internal fun stubNow(): String = Instant.now().toString()

/** Bytes kept for an upload, with their content type. */
internal class StubBlob(val bytes: ByteArray, val mimeType: String, val title: String)

internal class StubEditable(var artifact: EditableArtifactDto, var revision: Int)

internal class StubSession(
    val sessionId: String,
    var title: String,
    val createdAt: String,
    val createdVia: String,
) {
    var updatedAt: String = createdAt
    var revision: Long = 1
    var currentActivity: String? = null
    val messages = mutableListOf<BuddyMessageDto>()
    val activity = mutableListOf<ActivityItemDto>()
    val attachments = LinkedHashMap<String, SessionAttachmentDto>()
    val visualArtifacts = LinkedHashMap<String, VisualArtifactDto>()
    val blobs = HashMap<String, StubBlob>()
    val editables = LinkedHashMap<String, StubEditable>()
    val checkIns = LinkedHashMap<String, NeedsYouCheckInDto>()
    val actions = LinkedHashMap<String, RunningActionDto>()
    /** The assistant's browser the person may watch, and what it shows; null while there is none. */
    var liveHandoff: LiveHandoffProjectionDto? = null
    var liveHandoffTitle: String = ""
    /** The assistant's working to-do for this conversation; null while it has none. */
    var workingTodo: ModelWorkingTodoSnapshotDto? = null
    /** Message id made for each Idempotency-Key, so a retried send makes no second message. */
    val sentByIdempotencyKey = HashMap<String, String>()

    fun touch() {
        updatedAt = stubNow()
        revision += 1
    }
}

internal class StubSkill(var current: RuntimeSkillDto) {
    /** Every version the skill has had, oldest first. */
    val versions = mutableListOf(current)
}

internal class StubScheduledTask(var task: ScheduledTaskDto) {
    val runs = mutableListOf<ScheduledTaskRunDto>()
}

/** Everything one account owns. Guard reads and writes with `synchronized(account)`. */
class StubAccount internal constructor(val accountId: String) {
    /** The account's e-mail address; account deletion must confirm it. */
    var email: String = "$accountId@accounts.stub.invalid"
    var displayName: String? = null
    internal val createdAt: String = stubNow()
    internal val sessions = LinkedHashMap<String, StubSession>()
    internal val memory = LinkedHashMap<String, PublicRelationshipMemoryItemDto>()
    internal val shorthands = LinkedHashMap<String, PublicStatedShorthandDto>()
    internal var humanCore: HumanCoreDocumentDto? = null
    internal var buddyName: String = "Buddy"
    internal var buddyRevision: Int = 0
    internal var buddyEmailHandle: String? = null
    internal val previousBuddyAddresses = mutableListOf<BuddyPreviousEmailAddressDto>()
    internal var textPhone: String? = null
    internal var pairingCode: String? = null
    internal var capabilityPreferences = CapabilityPreferencesDto()
    internal var aiObservabilityEnabled: Boolean = false
    internal var aiObservabilityVersion: Long = 1 // the program accepts only a positive version
    internal var aiObservabilityUpdatedAt: String = createdAt
    internal val keptTabs = LinkedHashMap<String, PublicKeptBrowserTabDto>()
    internal val connectedAccounts = LinkedHashMap<String, ConnectedAccountDto>()
    internal val connectionFlows = LinkedHashMap<String, ConnectedAccountConnectionFlowDto>()
    internal val skills = LinkedHashMap<String, StubSkill>()
    internal val scheduledTasks = LinkedHashMap<String, StubScheduledTask>()
    internal var telemetryEventsAccepted: Long = 0
    internal var messageFeedback = mutableListOf<String>()

    val paid: Boolean get() = accountId in StubState.paidAccounts
}
