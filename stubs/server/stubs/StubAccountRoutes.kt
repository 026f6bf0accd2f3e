// Backend stand-in: the account-wide routes — /api/me, data export (a real zip closed by
// `_meta/completion.json`), account deletion, account files, buddy identity and e-mail address,
// human core, memory and shorthands, capability and AI-content preferences, kept browser tabs,
// billing (always unpaid unless a test adds the account to StubState.paidAccounts), text channel,
// product telemetry, connected accounts and their flows, skills, scheduled tasks.
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLParameter
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import space.pritezo.app.api.AccountFileContentRequestDto
import space.pritezo.app.api.AccountFileSearchItemDto
import space.pritezo.app.api.AccountFileSearchResultDto
import space.pritezo.app.api.AccountSetupStateDto
import space.pritezo.app.api.AllowanceBalanceDto
import space.pritezo.app.api.BuddyIdentityDto
import space.pritezo.app.api.BuddyMessageDto
import space.pritezo.app.api.BuddyPreviousEmailAddressDto
import space.pritezo.app.api.ClaimBuddyEmailAddressRequestDto
import space.pritezo.app.api.ClaimBuddyEmailAddressResponseDto
import space.pritezo.app.api.ConfirmConnectedAccountConnectionRequestDto
import space.pritezo.app.api.ConfirmConnectedAccountConnectionResponseDto
import space.pritezo.app.api.ConnectedAccountConnectionFlowDto
import space.pritezo.app.api.ConnectedAccountDto
import space.pritezo.app.api.ConnectedAccountProviderDto
import space.pritezo.app.api.ConnectedAccountUserAuthorizationDto
import space.pritezo.app.api.CorrectMemoryRequestDto
import space.pritezo.app.api.CorrectMemoryResponseDto
import space.pritezo.app.api.DeleteAccountRequestDto
import space.pritezo.app.api.DeleteAccountResponseDto
import space.pritezo.app.api.DeleteMemoryResponseDto
import space.pritezo.app.api.DeleteStatedShorthandResponseDto
import space.pritezo.app.api.DisconnectAllConnectedAccountsResponseDto
import space.pritezo.app.api.DisconnectConnectedAccountResponseDto
import space.pritezo.app.api.DisconnectTextChannelResponseDto
import space.pritezo.app.api.EntitlementSummaryDto
import space.pritezo.app.api.GetAllowanceBalanceResponseDto
import space.pritezo.app.api.GetBillingCatalogResponseDto
import space.pritezo.app.api.GetBuddyEmailAddressResponseDto
import space.pritezo.app.api.GetBuddyIdentityResponseDto
import space.pritezo.app.api.GetCapabilityPreferencesResponseDto
import space.pritezo.app.api.GetEntitlementResponseDto
import space.pritezo.app.api.GetMeResponseDto
import space.pritezo.app.api.GetScheduledTaskResponseDto
import space.pritezo.app.api.HumanCoreDocumentDto
import space.pritezo.app.api.IssueTextPairingCodeRequestDto
import space.pritezo.app.api.IssueTextPairingCodeResponseDto
import space.pritezo.app.api.ListConnectedAccountProvidersResponseDto
import space.pritezo.app.api.ListConnectedAccountsResponseDto
import space.pritezo.app.api.ListKeptBrowserTabsResponseDto
import space.pritezo.app.api.ListScheduledTasksResponseDto
import space.pritezo.app.api.ListStatedShorthandsResponseDto
import space.pritezo.app.api.MeAccountDto
import space.pritezo.app.api.PublicRelationshipMemoryItemDto
import space.pritezo.app.api.RequestBrowserTabCloseResponseDto
import space.pritezo.app.api.RuntimeSkillDto
import space.pritezo.app.api.RuntimeSkillIndexItemDto
import space.pritezo.app.api.ScheduledTaskControlRequestDto
import space.pritezo.app.api.ScheduledTaskControlResponseDto
import space.pritezo.app.api.ScheduledTaskRunDto
import space.pritezo.app.api.SkillCatalogCandidateDto
import space.pritezo.app.api.SkillCatalogSearchOutputDto
import space.pritezo.app.api.SkillEditRequestDto
import space.pritezo.app.api.SkillForgetRequestDto
import space.pritezo.app.api.SkillImportAuditSummaryDto
import space.pritezo.app.api.SkillImportFindingDto
import space.pritezo.app.api.SkillImportOutputDto
import space.pritezo.app.api.SkillImportRequestDto
import space.pritezo.app.api.SkillImportReviewDto
import space.pritezo.app.api.SkillImportSourceDto
import space.pritezo.app.api.SkillListOutputDto
import space.pritezo.app.api.SkillManageOutputDto
import space.pritezo.app.api.SkillUndoRequestDto
import space.pritezo.app.api.SkillViewOutputDto
import space.pritezo.app.api.StartConnectedAccountConnectionRequestDto
import space.pritezo.app.api.StartConnectedAccountConnectionResponseDto
import space.pritezo.app.api.UpdateBuddyIdentityRequestDto
import space.pritezo.app.api.UpdateBuddyIdentityResponseDto
import space.pritezo.app.api.UpdateCapabilityPreferencesRequestDto
import space.pritezo.app.api.UpdateCapabilityPreferencesResponseDto
import space.pritezo.app.api.UpdateHumanCoreRequestDto
import space.pritezo.app.api.UpdateScheduledTaskRequestDto
import space.pritezo.app.api.UpdateScheduledTaskResponseDto
import space.pritezo.app.api.dto.AiContentObservabilityPreferenceDto
import space.pritezo.app.api.dto.EditableArtifactDto

private const val BUDDY_EMAIL_DOMAIN = "buddy.stub.invalid"
private const val BUDDY_TEXT_NUMBER = "+15550100"
private const val ACCOUNT_FILE_PAGE = 50

private val HANDLE_PATTERN = Regex("[a-z0-9][a-z0-9._-]{2,31}")

/** The services a person can connect here; connecting one runs a real flow against this stand-in. */
internal val STUB_PROVIDERS = listOf(
    ConnectedAccountProviderDto(
        providerKey = "stub-calendar", label = "Calendar", displayName = "Stand-in Calendar",
        description = "Events and free time, kept by the stand-in server.", kind = "calendar",
        supportedScopes = listOf("calendar.read", "calendar.write"), connectionMethod = "oauth",
        setupKind = "oauth", authProvider = "stub", configurable = true, enabled = true, categories = listOf("productivity"),
        popularRank = 1,
    ),
    ConnectedAccountProviderDto(
        providerKey = "stub-mail", label = "Mail", displayName = "Stand-in Mail",
        description = "Reading and sending mail through the stand-in server.", kind = "email",
        supportedScopes = listOf("mail.read", "mail.send"), connectionMethod = "oauth",
        setupKind = "oauth", authProvider = "stub", configurable = true, enabled = true, categories = listOf("communication"),
        popularRank = 2,
    ),
    ConnectedAccountProviderDto(
        providerKey = "stub-files", label = "Files", displayName = "Stand-in Files",
        description = "A file store on the stand-in server.", kind = "storage",
        supportedScopes = listOf("files.read"), connectionMethod = "oauth",
        setupKind = "oauth", authProvider = "stub", configurable = true, enabled = true, categories = listOf("files"),
        popularRank = 3,
    ),
)

/** The stand-in's skill catalog: a search offers those whose name or description holds a word (of four letters or more) of the query. */
private val STUB_CATALOG = listOf(
    Triple("trip-planner", "Trip planner", "Plans a trip: where to stay, what to see and what to pack."),
    Triple("spreadsheets", "Spreadsheets", "Reads, tidies and sums up spreadsheets."),
    Triple("meeting-notes", "Meeting notes", "Turns notes from a meeting into decisions and next steps."),
).map { (slug, name, description) ->
    SkillCatalogCandidateDto(
        catalog = "skills.sh", catalogSkillId = "stand-in/$slug", importReference = "stand-in/$slug",
        sourceUrl = "https://skills.sh/stand-in/$slug", name = name, description = description,
        publisher = "stand-in", category = "general", latestVersion = "1.0.0",
    )
}

private fun StubAccount.entitlement(): EntitlementSummaryDto =
    if (paid) {
        EntitlementSummaryDto(tier = "member", label = "Member", buddyAccess = true, status = "active", source = "test", version = 1, verifiedAt = stubNow())
    } else {
        EntitlementSummaryDto(tier = "free", label = "Free", buddyAccess = false, status = "inactive", source = "none", version = 1, verifiedAt = stubNow())
    }

private fun StubAccount.buddyAddress(): String? = buddyEmailHandle?.let { "$it@$BUDDY_EMAIL_DOMAIN" }

private fun StubAccount.buddyIdentity() = BuddyIdentityDto(buddyName, "v$buddyRevision", buddyRevision.toString())

private fun StubAccount.humanCoreBody(): JsonObject = buildJsonObject {
    put("humanCore", humanCore?.let { StubJson.encodeToJsonElement(HumanCoreDocumentDto.serializer(), it) } ?: kotlinx.serialization.json.JsonNull)
    put("revision", (humanCore?.canonicalVersion ?: 0).toLong())
}

private fun StubAccount.aiPreferenceBody(): JsonObject = buildJsonObject {
    put("preference", StubJson.encodeToJsonElement(
        AiContentObservabilityPreferenceDto.serializer(),
        AiContentObservabilityPreferenceDto(1, aiObservabilityEnabled, aiObservabilityVersion, aiObservabilityUpdatedAt),
    ))
}

private fun RuntimeSkillDto.indexItem() = RuntimeSkillIndexItemDto(
    skillId, name, slug, category, description, version, sourceKind, enabled, sourceRevision, sourceHash, sourceUrl, retiredAt, lastChangedBy,
)

private fun slugOf(text: String): String =
    text.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(48).ifEmpty { "skill" }

private fun sha256Hex(text: String): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** One file the account owns, as the account files list shows it. */
private class StubAccountFile(val item: AccountFileSearchItemDto, val blob: () -> StubBlob?)

private fun EditableArtifactDto.markdown(): String = buildString {
    appendLine("# $title").appendLine()
    for (block in blocks) {
        block.heading?.let { appendLine("## $it").appendLine() }
        block.paragraph?.let { appendLine(it).appendLine() }
        block.bullets?.let { items -> items.forEach { appendLine("- $it") }; appendLine() }
        block.numbered?.let { items -> items.forEachIndexed { i, it -> appendLine("${i + 1}. $it") }; appendLine() }
        block.code?.let { appendLine("```${block.codeLanguage.orEmpty()}").appendLine(it).appendLine("```").appendLine() }
        block.table?.let { rows -> rows.forEach { appendLine("| " + it.joinToString(" | ") + " |") }; appendLine() }
    }
}

private fun StubAccount.files(): List<StubAccountFile> = sessions.values.flatMap { session ->
    val attachments = session.attachments.values.map { a ->
        StubAccountFile(
            AccountFileSearchItemDto(
                fileReference = "attachment:${session.sessionId}:${a.sessionAttachmentId}", source = "session_attachment",
                title = a.title, mimeType = a.mimeType, byteSize = a.byteSize, updatedAt = a.createdAt,
                conversationId = session.sessionId,
            ),
        ) { session.blobs[a.sessionAttachmentId] }
    }
    val visuals = session.visualArtifacts.values.map { v ->
        StubAccountFile(
            AccountFileSearchItemDto(
                fileReference = "visual:${session.sessionId}:${v.visualArtifactId}", source = "visual_artifact",
                title = v.title, mimeType = v.mimeType, byteSize = v.byteSize, updatedAt = v.createdAt,
                conversationId = session.sessionId,
            ),
        ) { session.blobs[v.visualArtifactId] }
    }
    val documents = session.editables.values.map { e ->
        val bytes = e.artifact.markdown().toByteArray()
        StubAccountFile(
            AccountFileSearchItemDto(
                fileReference = "document:${session.sessionId}:${e.artifact.artifactId}", source = "editable_artifact",
                title = "${e.artifact.title}.md", mimeType = "text/markdown", byteSize = bytes.size.toLong(),
                updatedAt = e.artifact.updatedAt, artifactId = e.artifact.artifactId, artifactSessionId = session.sessionId,
                conversationId = session.sessionId,
            ),
        ) { StubBlob(bytes, "text/markdown", "${e.artifact.title}.md") }
    }
    attachments + visuals + documents
}

/** The data export: everything the account owns, closed by `_meta/completion.json`. */
private fun StubAccount.exportZip(): ByteArray {
    val out = ByteArrayOutputStream()
    var entries = 0
    var artifactFiles = 0
    var artifactBytes = 0L
    ZipOutputStream(out).use { zip ->
        fun entry(name: String, bytes: ByteArray) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(bytes)
            zip.closeEntry()
            entries += 1
        }
        fun json(name: String, value: kotlinx.serialization.json.JsonElement) = entry(name, value.toString().toByteArray())
        json("account.json", buildJsonObject {
            put("accountId", accountId)
            put("email", email)
            put("createdAt", createdAt)
            put("buddyName", buddyName)
            buddyAddress()?.let { put("buddyEmailAddress", it) }
        })
        json("memory.json", StubJson.encodeToJsonElement(ListSerializer(PublicRelationshipMemoryItemDto.serializer()), memory.values.toList()))
        json("skills.json", StubJson.encodeToJsonElement(ListSerializer(RuntimeSkillDto.serializer()), skills.values.map { it.current }))
        json("scheduled-tasks.json", StubJson.encodeToJsonElement(
            ListSerializer(space.pritezo.app.api.ScheduledTaskDto.serializer()), scheduledTasks.values.map { it.task },
        ))
        humanCore?.let { json("human-core.json", StubJson.encodeToJsonElement(HumanCoreDocumentDto.serializer(), it)) }
        for (session in sessions.values) {
            val dir = "conversations/${session.sessionId}"
            json("$dir/session.json", StubJson.encodeToJsonElement(
                space.pritezo.app.api.AgentSessionDto.serializer(), session.toDto(this@exportZip),
            ))
            json("$dir/messages.json", StubJson.encodeToJsonElement(ListSerializer(BuddyMessageDto.serializer()), session.messages))
        }
        for (file in files()) {
            val blob = file.blob() ?: continue
            val safeTitle = file.item.title.replace(Regex("[\\\\/:*?\"<>|]"), "_")
            entry("files/${file.item.conversationId}/${file.item.fileReference.substringAfterLast(':')}-$safeTitle", blob.bytes)
            artifactFiles += 1
            artifactBytes += blob.bytes.size
        }
        entries += 1
        zip.putNextEntry(ZipEntry("_meta/completion.json"))
        zip.write(buildJsonObject {
            put("schemaVersion", 1)
            put("status", "complete")
            put("completedAt", stubNow())
            put("entriesWritten", entries)
            put("artifactFilesWritten", artifactFiles)
            put("artifactBytesWritten", artifactBytes)
        }.toString().toByteArray())
        zip.closeEntry()
    }
    return out.toByteArray()
}

private suspend fun ApplicationCall.fileOf(account: StubAccount): StubAccountFile? {
    val reference = receive<AccountFileContentRequestDto>().fileReference
    val file = synchronized(account) { account.files().firstOrNull { it.item.fileReference == reference } }
    if (file == null) respondApiError(HttpStatusCode.NotFound, "file_not_found", "That file isn't here.")
    return file
}

internal fun Route.stubAccountRoutes() {
    get("/api/me") {
        val account = call.requireAccount() ?: return@get
        val me = synchronized(account) {
            GetMeResponseDto(
                account = MeAccountDto(account.accountId, account.displayName, account.email, analyticsDistinctId = account.accountId),
                buddyEmailAddress = account.buddyAddress(),
                buddyTextNumber = account.textPhone?.let { BUDDY_TEXT_NUMBER },
                entitlement = account.entitlement(),
                billingManagementAvailable = false,
                setup = AccountSetupStateDto(
                    done = account.buddyEmailHandle != null,
                    phone = account.textPhone.orEmpty(),
                    email = account.buddyAddress().orEmpty(),
                ),
            )
        }
        call.respond(me)
    }
    route("/api/account") {
        post("data-export") {
            val account = call.requireAccount() ?: return@post
            val bytes = synchronized(account) { account.exportZip() }
            call.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"vxbe-buddy-data.zip\"")
            call.respondBytes(bytes, ContentType.parse("application/zip"))
        }
        post("deletion") {
            val account = call.requireAccount() ?: return@post
            val request = call.receive<DeleteAccountRequestDto>()
            if (!request.confirmEmail.trim().equals(account.email, ignoreCase = true)) {
                call.respondApiError(HttpStatusCode.BadRequest, "confirmation_mismatch", "Type your account's e-mail address to confirm.")
                return@post
            }
            StubState.forget(account.accountId)
            // A deleted account is signed out everywhere: its session tokens are refused from now on.
            StubSessions.activeSessionIds(account.accountId).forEach(StubSessions::endSession)
            call.respond(DeleteAccountResponseDto(status = "deletion_started"))
        }
        get("files") {
            val account = call.requireAccount() ?: return@get
            val cursor = call.request.queryParameters["cursor"]
            val page = synchronized(account) {
                val all = account.files().sortedByDescending { it.item.updatedAt?.let(java.time.Instant::parse) }.map { it.item }
                val start = cursor?.toIntOrNull()?.coerceIn(0, all.size) ?: 0
                val items = all.drop(start).take(ACCOUNT_FILE_PAGE)
                AccountFileSearchResultDto(items, (start + items.size).takeIf { it < all.size }?.toString())
            }
            call.respond(page)
        }
        post("files/display") {
            val account = call.requireAccount() ?: return@post
            val file = call.fileOf(account) ?: return@post
            val blob = synchronized(account) { file.blob() }
            if (blob == null || !blob.mimeType.startsWith("image/")) {
                call.respondApiError(HttpStatusCode.NotFound, "display_not_available", "That file has no picture to show.")
            } else {
                call.respondBytes(blob.bytes, ContentType.parse(blob.mimeType))
            }
        }
        post("files/content") {
            val account = call.requireAccount() ?: return@post
            val file = call.fileOf(account) ?: return@post
            val blob = synchronized(account) { file.blob() }
            if (blob == null) {
                call.respondApiError(HttpStatusCode.NotFound, "file_not_found", "That file isn't here.")
                return@post
            }
            call.response.header("x-vxbe-file-title", file.item.title.encodeURLParameter())
            call.respondBytes(blob.bytes, ContentType.parse(blob.mimeType))
        }
    }
    route("/api/buddy") {
        get {
            val account = call.requireAccount() ?: return@get
            call.respond(GetBuddyIdentityResponseDto(synchronized(account) { account.buddyIdentity() }))
        }
        patch {
            val account = call.requireAccount() ?: return@patch
            val request = call.receive<UpdateBuddyIdentityRequestDto>()
            val name = request.displayName.trim()
            if (name.isEmpty() || name.length > 40) {
                call.respondApiError(HttpStatusCode.BadRequest, "name_invalid", "Pick a name of 1 to 40 characters.")
                return@patch
            }
            val expected = call.ifMatchRevision()
            val (saved, identity) = synchronized(account) {
                if (expected != account.buddyRevision.toString()) return@synchronized false to account.buddyIdentity()
                account.buddyName = name
                account.buddyRevision += 1
                true to account.buddyIdentity()
            }
            if (saved) call.respond(UpdateBuddyIdentityResponseDto(identity))
            else call.respond(HttpStatusCode.PreconditionFailed, GetBuddyIdentityResponseDto(identity))
        }
        get("email-address") {
            val account = call.requireAccount() ?: return@get
            val body = synchronized(account) {
                GetBuddyEmailAddressResponseDto(account.buddyEmailHandle, account.buddyAddress(), BUDDY_EMAIL_DOMAIN, account.previousBuddyAddresses.toList())
            }
            call.respond(body)
        }
        put("email-address") {
            val account = call.requireAccount() ?: return@put
            val handle = call.receive<ClaimBuddyEmailAddressRequestDto>().handle.trim().lowercase()
            val outcome = synchronized(account) {
                when {
                    !HANDLE_PATTERN.matches(handle) -> "invalid"
                    handle == account.buddyEmailHandle -> "unchanged"
                    handle in setOf("admin", "postmaster", "support", "abuse", "root") -> "reserved"
                    StubStateHandles.takenByOther(handle, account.accountId) -> "taken"
                    else -> {
                        account.buddyEmailHandle?.let { old ->
                            account.previousBuddyAddresses += BuddyPreviousEmailAddressDto(
                                old, "$old@$BUDDY_EMAIL_DOMAIN", Instant.now().plus(30, ChronoUnit.DAYS).toString(),
                            )
                            StubStateHandles.release(old)
                        }
                        StubStateHandles.claim(handle, account.accountId)
                        account.buddyEmailHandle = handle
                        "claimed"
                    }
                }.let { outcome ->
                    ClaimBuddyEmailAddressResponseDto(
                        account.buddyEmailHandle, account.buddyAddress(), BUDDY_EMAIL_DOMAIN, account.previousBuddyAddresses.toList(), outcome,
                    )
                }
            }
            call.respond(outcome)
        }
    }
    route("/api/human-core") {
        get {
            val account = call.requireAccount() ?: return@get
            call.respondJson(synchronized(account) { account.humanCoreBody() })
        }
        patch {
            val account = call.requireAccount() ?: return@patch
            val request = call.receive<UpdateHumanCoreRequestDto>()
            val expected = call.ifMatchRevision()
            val (saved, body) = synchronized(account) {
                val current = account.humanCore
                if (expected != (current?.canonicalVersion ?: 0).toString()) return@synchronized false to account.humanCoreBody()
                val now = stubNow()
                account.humanCore = HumanCoreDocumentDto(
                    humanCoreId = current?.humanCoreId ?: newStubId("core"),
                    accountId = account.accountId,
                    preferredName = request.preferredName,
                    language = request.language,
                    timezone = request.timezone,
                    temporaryTimezone = request.temporaryTimezone,
                    temporaryTimezoneExpiresAt = request.temporaryTimezoneExpiresAt,
                    accessibilityNeeds = request.accessibilityNeeds,
                    communicationPreferences = request.communicationPreferences,
                    aboutYou = request.aboutYou,
                    buddyInstructions = request.buddyInstructions,
                    explicitGlobalFacts = request.explicitGlobalFacts,
                    canonicalVersion = (current?.canonicalVersion ?: 0) + 1,
                    createdAt = current?.createdAt ?: now,
                    updatedAt = now,
                )
                true to account.humanCoreBody()
            }
            call.respondJson(body, if (saved) HttpStatusCode.OK else HttpStatusCode.PreconditionFailed)
        }
    }
    route("/api/memory") {
        get {
            val account = call.requireAccount() ?: return@get
            val items = synchronized(account) { account.memory.values.toList() }
            call.respondJson(buildJsonObject {
                put("items", StubJson.encodeToJsonElement(ListSerializer(PublicRelationshipMemoryItemDto.serializer()), items))
            })
        }
        get("shorthands") {
            val account = call.requireAccount() ?: return@get
            call.respond(ListStatedShorthandsResponseDto(synchronized(account) { account.shorthands.values.toList() }))
        }
        delete("shorthands/{id}") {
            val account = call.requireAccount() ?: return@delete
            val id = call.parameters["id"].orEmpty()
            val expected = call.ifMatchRevision()
            val result = synchronized(account) {
                val item = account.shorthands[id] ?: return@synchronized HttpStatusCode.NotFound
                if (item.expectedSourceRevision != expected) return@synchronized HttpStatusCode.Conflict
                account.shorthands.remove(id)
                HttpStatusCode.OK
            }
            when (result) {
                HttpStatusCode.OK -> call.respond(DeleteStatedShorthandResponseDto(id, "deleted"))
                HttpStatusCode.Conflict -> call.respondApiError(result, "revision_mismatch", "That shorthand changed. Refresh and try again.")
                else -> call.respondApiError(result, "shorthand_not_found", "That shorthand isn't here.")
            }
        }
        delete("{id}") {
            val account = call.requireAccount() ?: return@delete
            val id = call.parameters["id"].orEmpty()
            val expected = call.ifMatchRevision()
            val result = synchronized(account) {
                val item = account.memory[id] ?: return@synchronized HttpStatusCode.NotFound
                if (item.expectedRevisionId != expected) return@synchronized HttpStatusCode.Conflict
                account.memory.remove(id)
                HttpStatusCode.OK
            }
            when (result) {
                HttpStatusCode.OK -> call.respond(DeleteMemoryResponseDto(id, "deleted"))
                HttpStatusCode.Conflict -> call.respondApiError(result, "revision_mismatch", "That memory changed. Refresh and try again.")
                else -> call.respondApiError(result, "memory_not_found", "That memory isn't here.")
            }
        }
        patch("{id}") {
            val account = call.requireAccount() ?: return@patch
            val id = call.parameters["id"].orEmpty()
            val expected = call.ifMatchRevision()
            val summary = call.receive<CorrectMemoryRequestDto>().summary.trim()
            if (summary.isEmpty()) {
                call.respondApiError(HttpStatusCode.BadRequest, "summary_required", "Write what it should say.")
                return@patch
            }
            val result = synchronized(account) {
                val item = account.memory[id] ?: return@synchronized HttpStatusCode.NotFound
                if (item.expectedRevisionId != expected) return@synchronized HttpStatusCode.Conflict
                account.memory[id] = item.copy(summary = summary, expectedRevisionId = newStubId("rev"), interpretationKind = "corrected", updatedAt = stubNow())
                HttpStatusCode.OK
            }
            when (result) {
                HttpStatusCode.OK -> call.respond(CorrectMemoryResponseDto(id, "corrected"))
                HttpStatusCode.Conflict -> call.respondApiError(result, "revision_mismatch", "That memory changed. Refresh and try again.")
                else -> call.respondApiError(result, "memory_not_found", "That memory isn't here.")
            }
        }
    }
    route("/api/capability-preferences") {
        get {
            val account = call.requireAccount() ?: return@get
            call.respond(GetCapabilityPreferencesResponseDto(synchronized(account) { account.capabilityPreferences }))
        }
        patch {
            val account = call.requireAccount() ?: return@patch
            val request = call.receive<UpdateCapabilityPreferencesRequestDto>()
            val expected = call.ifMatchRevision()
            val (saved, prefs) = synchronized(account) {
                val current = account.capabilityPreferences
                if (expected != current.revision) return@synchronized false to current
                val next = request.capabilityPreferences.copy(revision = ((current.revision.toLongOrNull() ?: 0) + 1).toString())
                account.capabilityPreferences = next
                true to next
            }
            if (saved) call.respond(UpdateCapabilityPreferencesResponseDto(prefs))
            else call.respond(HttpStatusCode.PreconditionFailed, GetCapabilityPreferencesResponseDto(prefs))
        }
    }
    route("/api/preferences/ai-content-observability") {
        get {
            val account = call.requireAccount() ?: return@get
            call.respondJson(synchronized(account) { account.aiPreferenceBody() })
        }
        patch {
            val account = call.requireAccount() ?: return@patch
            val enabled = StubJson.parseToJsonElement(call.receiveText()).jsonObject["enabled"]?.jsonPrimitive?.booleanOrNull
            if (enabled == null) {
                call.respondApiError(HttpStatusCode.BadRequest, "enabled_required", "Say whether it's on or off.")
                return@patch
            }
            val expected = call.ifMatchRevision()
            val (saved, body) = synchronized(account) {
                if (expected != account.aiObservabilityVersion.toString()) return@synchronized false to account.aiPreferenceBody()
                account.aiObservabilityEnabled = enabled
                account.aiObservabilityVersion += 1
                account.aiObservabilityUpdatedAt = stubNow()
                true to account.aiPreferenceBody()
            }
            call.respondJson(body, if (saved) HttpStatusCode.OK else HttpStatusCode.PreconditionFailed)
        }
    }
    route("/api/browser/kept-tabs") {
        get {
            val account = call.requireAccount() ?: return@get
            call.respond(ListKeptBrowserTabsResponseDto(synchronized(account) { account.keptTabs.values.toList() }))
        }
        post("{ref}/close") {
            val account = call.requireAccount() ?: return@post
            val ref = call.parameters["ref"].orEmpty()
            // The stand-in has no real browser, so asking a kept tab to close closes it at once.
            val removed = synchronized(account) { account.keptTabs.remove(ref) }
            if (removed == null) call.respondApiError(HttpStatusCode.NotFound, "tab_not_found", "That tab was already closed.")
            else call.respond(RequestBrowserTabCloseResponseDto(ref, "closed"))
        }
    }
    route("/api/billing") {
        get("entitlement") {
            val account = call.requireAccount() ?: return@get
            call.respond(GetEntitlementResponseDto(account.entitlement()))
        }
        get("allowance") {
            val account = call.requireAccount() ?: return@get
            call.respond(GetAllowanceBalanceResponseDto(AllowanceBalanceDto(
                accountId = account.accountId, currency = "USD", availablePicoUsd = "0", reservedPicoUsd = "0",
                grantedPicoUsd = "0", settledPicoUsd = "0", policyVersion = "stub-1", computedAt = stubNow(),
            )))
        }
        get("catalog") {
            call.requireAccount() ?: return@get
            // No payment provider stands behind this server, so nothing is for sale here.
            call.respond(GetBillingCatalogResponseDto(catalogVersion = "stub-1", configured = false))
        }
        for (path in listOf("subscriptions/checkout", "credits/checkout", "portal")) {
            post(path) {
                call.requireAccount() ?: return@post
                call.respondApiError(HttpStatusCode.Conflict, "billing_not_configured", "Payments aren't set up on this server.")
            }
        }
    }
    route("/api/text") {
        post("pairing-codes") {
            val account = call.requireAccount() ?: return@post
            val phone = call.receive<IssueTextPairingCodeRequestDto>().phoneNumber.filterNot { it == ' ' || it == '-' }
            if (!Regex("\\+?[0-9]{7,15}").matches(phone)) {
                call.respondApiError(HttpStatusCode.BadRequest, "phone_invalid", "That phone number doesn't look right.")
                return@post
            }
            val code = (1..6).joinToString("") { Random.nextInt(10).toString() }
            synchronized(account) { account.pairingCode = code }
            call.respond(IssueTextPairingCodeResponseDto(code, Instant.now().plus(10, ChronoUnit.MINUTES).toString(), BUDDY_TEXT_NUMBER))
        }
        post("disconnect") {
            val account = call.requireAccount() ?: return@post
            val had = synchronized(account) { (account.textPhone != null).also { account.textPhone = null; account.pairingCode = null } }
            call.respond(DisconnectTextChannelResponseDto(had))
        }
    }
    post("/api/product-telemetry/v1/batches") {
        val account = call.requireAccount() ?: return@post
        val events = runCatching { StubJson.parseToJsonElement(call.receiveText()).jsonObject["events"]?.jsonArray?.size }.getOrNull()
        if (events == null) {
            call.respondApiError(HttpStatusCode.BadRequest, "batch_invalid", "That batch couldn't be read.")
            return@post
        }
        synchronized(account) { account.telemetryEventsAccepted += events }
        call.respondJson(buildJsonObject { put("accepted", true) }, HttpStatusCode.Accepted)
    }
    connectedAccountRoutes()
    skillRoutes()
    scheduledTaskRoutes("/api/scheduled-tasks")
    scheduledTaskRoutes("/api/sessions/{s}/scheduled-tasks")
}

/**
 * The web setup page the program's "Open setup in browser" opens: opening it finishes setup for the
 * account the sign-in stand-in signs in by default, by giving its Buddy an e-mail address (what
 * `/api/me` reads as `setup.done`). Billing stays as it is.
 */
internal fun Route.stubWebSetupRoutes() {
    get("/subscribe/welcome") {
        val account = StubState.account(StubSessions.defaultAccountId)
        val address = synchronized(account) {
            if (account.buddyEmailHandle == null) {
                val base = slugOf(account.accountId).take(28).padEnd(3, '0')
                val handle = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base$it" }
                    .first { !StubStateHandles.takenByOther(it, account.accountId) }
                StubStateHandles.claim(handle, account.accountId)
                account.buddyEmailHandle = handle
            }
            account.buddyAddress()
        }
        call.respondText(
            "<html><body><p>Setup is done: Buddy's address is $address. You can go back to VXBE.</p></body></html>",
            ContentType.Text.Html,
        )
    }
}

/** Buddy e-mail handles taken across accounts. */
private object StubStateHandles {
    private val owners = java.util.concurrent.ConcurrentHashMap<String, String>()
    fun takenByOther(handle: String, accountId: String) = owners[handle]?.let { it != accountId } ?: false
    fun claim(handle: String, accountId: String) { owners[handle] = accountId }
    fun release(handle: String) { owners.remove(handle) }
}

private fun Route.connectedAccountRoutes() {
    get("/api/connected-account-providers") {
        call.requireAccount() ?: return@get
        val start = call.request.queryParameters["cursor"]?.toIntOrNull()?.coerceIn(0, STUB_PROVIDERS.size) ?: 0
        val page = STUB_PROVIDERS.drop(start).take(ACCOUNT_FILE_PAGE)
        call.respond(ListConnectedAccountProvidersResponseDto(page, (start + page.size).takeIf { it < STUB_PROVIDERS.size }?.toString(), 1))
    }
    get("/api/connected-accounts") {
        val account = call.requireAccount() ?: return@get
        call.respond(ListConnectedAccountsResponseDto(synchronized(account) { account.connectedAccounts.values.toList() }))
    }
    post("/api/connected-accounts/connect") {
        val account = call.requireAccount() ?: return@post
        val request = call.receive<StartConnectedAccountConnectionRequestDto>()
        val provider = STUB_PROVIDERS.firstOrNull { it.providerKey == request.providerKey }
        if (provider == null) {
            call.respondApiError(HttpStatusCode.NotFound, "provider_not_found", "That service can't be connected.")
            return@post
        }
        val expires = Instant.now().plus(10, ChronoUnit.MINUTES).toString()
        val flow = ConnectedAccountConnectionFlowDto(
            flowId = newStubId("flow"), accountId = account.accountId, providerKey = provider.providerKey,
            requestedScopes = request.requestedScopes.ifEmpty { provider.supportedScopes }, status = "pending",
            expiresAt = expires, createdAt = stubNow(), authProvider = provider.authProvider,
        )
        synchronized(account) { account.connectionFlows[flow.flowId] = flow }
        val origin = "http://${call.request.local.serverHost}:${call.request.local.serverPort}"
        call.respond(StartConnectedAccountConnectionResponseDto(
            flow,
            ConnectedAccountUserAuthorizationDto("redirect", "$origin/connect/${flow.flowId}", expiresAt = expires),
        ))
    }
    // The page the authorization URL opens: it grants the flow, as a provider's consent page would,
    // and hands the completion link to the running program (its loopback deep-link channel) or,
    // failing that, shows it to click.
    get("/connect/{flowId}") {
        val flow = StubState.grantFlow(call.parameters["flowId"].orEmpty())
        if (flow == null) {
            call.respondText("<html><body><p>This link has expired.</p></body></html>", ContentType.Text.Html, HttpStatusCode.NotFound)
            return@get
        }
        val link = "vxbe://connected-apps/complete?flowId=${flow.flowId.encodeURLParameter()}" +
            "&providerKey=${flow.providerKey.encodeURLParameter()}"
        val handedOn = forwardDeepLink(link)
        call.respondText(
            "<html><body><p>Access granted.</p><p>" +
                (if (handedOn) "You can go back to VXBE." else "<a href=\"$link\">Go back to VXBE</a>") +
                "</p></body></html>",
            ContentType.Text.Html,
        )
    }
    post("/api/connected-account-flows/{flowId}/confirm") {
        val account = call.requireAccount() ?: return@post
        val request = call.receive<ConfirmConnectedAccountConnectionRequestDto>()
        val flowId = call.parameters["flowId"].orEmpty()
        val (status, result) = synchronized(account) {
            val flow = account.connectionFlows[flowId]
                ?.takeIf { it.providerKey == request.providerKey && Instant.parse(it.expiresAt).isAfter(Instant.now()) }
                ?: return@synchronized HttpStatusCode.NotFound to null
            // Only a flow the person granted on the authorization page (or one already done) completes.
            if (flow.status != "authorized" && flow.status != "completed") return@synchronized HttpStatusCode.Conflict to null
            val provider = STUB_PROVIDERS.first { it.providerKey == flow.providerKey }
            val now = stubNow()
            val connected = account.connectedAccounts[flow.connectedAccountId]
                ?: ConnectedAccountDto(
                    connectedAccountId = newStubId("conn"), accountId = account.accountId, label = provider.displayName,
                    serviceKey = provider.providerKey, kind = provider.kind, status = "connected",
                    grantedScopes = flow.requestedScopes, capabilityEnabled = true, createdAt = now,
                )
            account.connectedAccounts[connected.connectedAccountId] = connected
            val done = flow.copy(status = "completed", connectedAccountId = connected.connectedAccountId)
            account.connectionFlows[flowId] = done
            HttpStatusCode.OK to ConfirmConnectedAccountConnectionResponseDto(done, connected)
        }
        when (status) {
            HttpStatusCode.OK -> call.respond(result!!)
            HttpStatusCode.Conflict -> call.respondApiError(status, "flow_not_authorized", "Finish connecting in your browser first.")
            else -> call.respondApiError(status, "flow_not_found", "That connection attempt has expired. Start again.")
        }
    }
    post("/api/connected-accounts/{providerKey}/disconnect") {
        val account = call.requireAccount() ?: return@post
        val key = call.parameters["providerKey"].orEmpty()
        val removed = synchronized(account) {
            account.connectedAccounts.values.firstOrNull { it.serviceKey == key }?.also { account.connectedAccounts.remove(it.connectedAccountId) }
        }
        if (removed == null) call.respondApiError(HttpStatusCode.NotFound, "connection_not_found", "That service isn't connected.")
        else call.respond(DisconnectConnectedAccountResponseDto(removed.connectedAccountId, "disconnected"))
    }
    post("/api/connected-accounts/{providerKey}/disconnect-all") {
        val account = call.requireAccount() ?: return@post
        val key = call.parameters["providerKey"].orEmpty()
        val remaining = synchronized(account) {
            account.connectedAccounts.values.removeAll { it.serviceKey == key }
            account.connectedAccounts.values.count { it.serviceKey == key }
        }
        call.respond(DisconnectAllConnectedAccountsResponseDto(remaining))
    }
}

/** Marks a pending flow of any account as granted by the person; null when none is pending. */
private fun StubState.grantFlow(flowId: String): ConnectedAccountConnectionFlowDto? = allAccounts().firstNotNullOfOrNull { account ->
    synchronized(account) {
        val flow = account.connectionFlows[flowId]?.takeIf { it.status == "pending" } ?: return@synchronized null
        flow.copy(status = "authorized").also { account.connectionFlows[flowId] = it }
    }
}

/**
 * Posts [link] to the program's deep-link channel, described by `deeplink/channel.properties`
 * under its data root (-Dvxbe.stub.deeplinkChannel, else ~/.vxbe-development/…); false when no
 * program takes it.
 */
private fun forwardDeepLink(link: String): Boolean = runCatching {
    val file = java.nio.file.Path.of(
        System.getProperty("vxbe.stub.deeplinkChannel") ?: System.getenv("VXBE_STUB_DEEPLINK_CHANNEL")
            ?: "${System.getProperty("user.home")}/.vxbe-development/deeplink/channel.properties",
    )
    val values = java.nio.file.Files.readAllLines(file).mapNotNull { line ->
        line.indexOf('=').takeIf { it > 0 }?.let { line.substring(0, it) to line.substring(it + 1) }
    }.toMap()
    val connection = java.net.URI("http://127.0.0.1:${values.getValue("port").toInt()}/deeplink").toURL()
        .openConnection() as java.net.HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.connectTimeout = 1_000
        connection.readTimeout = 2_000
        connection.doOutput = true
        connection.setRequestProperty("X-Vxbe-Deeplink-Token", values.getValue("token"))
        connection.outputStream.use { it.write(link.toByteArray()) }
        connection.responseCode == 204
    } finally {
        connection.disconnect()
    }
}.getOrDefault(false)

private fun Route.skillRoutes() {
    route("/api/skills") {
        get {
            val account = call.requireAccount() ?: return@get
            val q = call.request.queryParameters
            val query = q["query"]?.trim()?.lowercase()?.ifEmpty { null }
            val category = q["category"]?.trim()?.ifEmpty { null }
            val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 100
            val skills = synchronized(account) {
                account.skills.values.map { it.current }
                    .filter { query == null || query in it.name.lowercase() || query in it.description.lowercase() }
                    .filter { category == null || it.category == category }
                    .take(limit)
                    .map { it.indexItem() }
            }
            call.respond(SkillListOutputDto(skillIndexVersion = synchronized(account) { account.skills.values.sumOf { it.current.version } }, skills = skills))
        }
        get("_catalog") {
            call.requireAccount() ?: return@get
            val query = call.request.queryParameters["query"]?.trim()?.ifEmpty { null }
            val words = query?.lowercase()?.split(' ')?.filter { it.length > 3 }
            val skills = STUB_CATALOG.filter { skill -> words == null || words.any { it in "${skill.name} ${skill.description}".lowercase() } }
            call.respond(SkillCatalogSearchOutputDto(query, skills))
        }
        post("_import") {
            val account = call.requireAccount() ?: return@post
            val request = call.receive<SkillImportRequestDto>()
            val source = request.source.trim()
            val listed = STUB_CATALOG.firstOrNull { it.importReference == source }
            val slug = when {
                listed != null -> listed.catalogSkillId.substringAfterLast('/')
                source.startsWith("https://") -> slugOf(source.substringAfterLast('/'))
                else -> null
            }
            if (slug == null) {
                call.respond(SkillImportOutputDto(status = "invalid_source", userVisibleSummary = "That isn't a skill address I can add."))
                return@post
            }
            val sourceUrl = listed?.sourceUrl ?: source
            val output = synchronized(account) {
                account.skills.values.firstOrNull { it.current.sourceUrl == sourceUrl }?.let {
                    return@synchronized SkillImportOutputDto(status = "noop", skill = it.current.indexItem(), userVisibleSummary = "${it.current.name} is already added.")
                }
                val now = stubNow()
                val name = slug.replace('-', ' ').replaceFirstChar { it.uppercase() }
                val body = "# $name\n\nImported from $sourceUrl.\n"
                // An address outside the catalog waits for the person's OK to this very content.
                if (STUB_CATALOG.none { it.sourceUrl == sourceUrl } && request.approvedContentHash != sha256Hex(body)) {
                    return@synchronized SkillImportOutputDto(
                        status = "needs_your_ok",
                        review = SkillImportReviewDto(sha256Hex(body), listOf(SkillImportFindingDto("Its publisher isn't one the catalog knows.", listOf("SKILL.md")))),
                        userVisibleSummary = "Check $name before adding it.",
                    )
                }
                val skill = RuntimeSkillDto(
                    skillId = newStubId("skill"), accountId = account.accountId, name = name,
                    slug = slug.takeUnless { it in account.skills } ?: "$slug-${account.skills.size + 1}",
                    category = "general", description = "Imported from $sourceUrl", bodyMarkdown = body, createdBy = "person",
                    createdVia = "import", version = 1, createdAt = now, updatedAt = now, sourceKind = "external", enabled = true,
                    sourceRevision = "1.0.0", sourceHash = sha256Hex(body), sourceUrl = sourceUrl, lastChangedBy = "person",
                )
                account.skills[skill.slug] = StubSkill(skill)
                SkillImportOutputDto(
                    status = "created",
                    skill = skill.indexItem(),
                    source = SkillImportSourceDto(listed?.catalog ?: "stub", listed?.catalogSkillId ?: slug, sourceUrl, "1.0.0", sha256Hex(body), SkillImportAuditSummaryDto("passed", listOf("stand-in"), now)),
                    userVisibleSummary = "Added $name.",
                )
            }
            call.respond(output)
        }
        get("{slug}") {
            val account = call.requireAccount() ?: return@get
            val skill = synchronized(account) { account.skills[call.parameters["slug"]]?.current }
            if (skill == null) call.respondApiError(HttpStatusCode.NotFound, "skill_not_found", "That skill isn't here.")
            else call.respond(SkillViewOutputDto(skill))
        }
        post("{slug}/{command}") {
            val account = call.requireAccount() ?: return@post
            val slug = call.parameters["slug"].orEmpty()
            val command = call.parameters["command"].orEmpty()
            val body = StubJson.parseToJsonElement(call.receiveText())
            val expectedVersion = body.jsonObject["expectedVersion"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
            val result: Pair<HttpStatusCode, SkillManageOutputDto?> = synchronized(account) {
                val stub = account.skills[slug] ?: return@synchronized HttpStatusCode.NotFound to null
                val current = stub.current
                if (expectedVersion != current.version) return@synchronized HttpStatusCode.Conflict to null
                val now = stubNow()
                fun next(changed: RuntimeSkillDto, status: String, summary: String): Pair<HttpStatusCode, SkillManageOutputDto> {
                    val saved = changed.copy(version = current.version + 1, updatedAt = now, lastChangedBy = "person", undoTargetVersion = current.version)
                    stub.current = saved
                    stub.versions += saved
                    return HttpStatusCode.OK to SkillManageOutputDto(status, saved.indexItem(), summary)
                }
                when (command) {
                    "update" -> next(current.copy(sourceRevision = current.sourceRevision), "updated", "${current.name} is up to date.")
                    "disable" -> next(current.copy(enabled = false), "disabled", "${current.name} is off.")
                    "enable" -> next(current.copy(enabled = true, retiredAt = null), "enabled", "${current.name} is on.")
                    "remove" -> {
                        account.skills.remove(slug)
                        HttpStatusCode.OK to SkillManageOutputDto("removed", current.copy(enabled = false, retiredAt = now).indexItem(), "${current.name} is removed.")
                    }
                    "edit" -> {
                        val edit = StubJson.decodeFromJsonElement(SkillEditRequestDto.serializer(), body)
                        if (edit.content.isBlank()) return@synchronized HttpStatusCode.BadRequest to null
                        next(current.copy(bodyMarkdown = edit.content, sourceHash = sha256Hex(edit.content)), "edited", "${current.name} is changed.")
                    }
                    "undo" -> {
                        val undo = StubJson.decodeFromJsonElement(SkillUndoRequestDto.serializer(), body)
                        val target = stub.versions.firstOrNull { it.version == undo.targetVersion }
                            ?: return@synchronized HttpStatusCode.NotFound to null
                        next(current.copy(bodyMarkdown = target.bodyMarkdown, enabled = target.enabled, sourceHash = target.sourceHash, retiredAt = target.retiredAt), "undone", "${current.name} is back to version ${target.version}.")
                    }
                    "forget" -> {
                        StubJson.decodeFromJsonElement(SkillForgetRequestDto.serializer(), body)
                        account.skills.remove(slug)
                        HttpStatusCode.OK to SkillManageOutputDto("forgotten", null, "${current.name} is forgotten.")
                    }
                    else -> HttpStatusCode.NotFound to null
                }
            }
            val (status, output) = result
            when {
                output != null -> call.respond(output)
                status == HttpStatusCode.Conflict -> call.respondApiError(status, "version_mismatch", "That skill changed. Refresh and try again.")
                status == HttpStatusCode.BadRequest -> call.respondApiError(status, "content_required", "A skill needs some text.")
                else -> call.respondApiError(HttpStatusCode.NotFound, "skill_not_found", "That skill isn't here.")
            }
        }
    }
}

private fun Route.scheduledTaskRoutes(root: String) {
    route(root) {
        suspend fun ApplicationCall.taskOf(account: StubAccount): StubScheduledTask? {
            val sessionId = parameters["s"]
            val task = synchronized(account) {
                account.scheduledTasks[parameters["t"]]?.takeIf { sessionId == null || it.task.sessionId == sessionId }
            }
            if (task == null) respondApiError(HttpStatusCode.NotFound, "scheduled_task_not_found", "That scheduled task isn't here.")
            return task
        }
        get {
            val account = call.requireAccount() ?: return@get
            val sessionId = call.parameters["s"]
            val tasks = synchronized(account) {
                account.scheduledTasks.values.map { it.task }.filter { sessionId == null || it.sessionId == sessionId }
            }
            call.respond(ListScheduledTasksResponseDto(tasks))
        }
        get("{t}") {
            val account = call.requireAccount() ?: return@get
            val task = call.taskOf(account) ?: return@get
            call.respond(synchronized(account) { GetScheduledTaskResponseDto(task.task, task.runs.takeLast(10).reversed()) })
        }
        patch("{t}") {
            val account = call.requireAccount() ?: return@patch
            val task = call.taskOf(account) ?: return@patch
            val request = call.receive<UpdateScheduledTaskRequestDto>()
            val expected = call.ifMatchRevision()
            val (saved, body) = synchronized(account) {
                if (expected != task.task.scheduleRevision.toString()) {
                    return@synchronized false to GetScheduledTaskResponseDto(task.task, task.runs.takeLast(10).reversed())
                }
                val policy = request.wakePolicy ?: task.task.wakePolicy
                task.task = task.task.copy(
                    title = request.title?.trim()?.ifEmpty { null } ?: task.task.title,
                    wakePolicy = policy,
                    userFacingSummary = request.wakePolicy?.originalText
                        ?.let { if (policy.kind == "one_time") "Once at $it" else it.replaceFirstChar(Char::uppercase) }
                        ?: task.task.userFacingSummary,
                    nextRunAt = request.wakePolicy?.let { nextRunOf(it, Instant.now()) } ?: task.task.nextRunAt,
                    updatedAt = stubNow(),
                    scheduleRevision = task.task.scheduleRevision + 1,
                )
                true to GetScheduledTaskResponseDto(task.task)
            }
            if (saved) call.respond(UpdateScheduledTaskResponseDto(body.task))
            else call.respond(HttpStatusCode.PreconditionFailed, body)
        }
        post("{t}/control") {
            val account = call.requireAccount() ?: return@post
            val task = call.taskOf(account) ?: return@post
            val action = call.receive<ScheduledTaskControlRequestDto>().action
            val updated = synchronized(account) {
                val now = stubNow()
                val current = task.task
                task.task = when (action) {
                    "pause" -> current.copy(status = "paused", pausedAt = now, pausedBy = "person", updatedAt = now)
                    "resume" -> current.copy(status = "active", pausedAt = null, pausedBy = null, updatedAt = now)
                    "delete" -> current.copy(status = "deleted", updatedAt = now, nextRunAt = null).also {
                        account.scheduledTasks.remove(current.scheduledTaskId)
                    }
                    "run_now" -> runNow(account, task, now)
                    else -> return@synchronized null
                }
                task.task
            }
            if (updated == null) call.respondApiError(HttpStatusCode.BadRequest, "action_invalid", "That can't be done to a scheduled task.")
            else call.respond(ScheduledTaskControlResponseDto(updated))
        }
        get("{t}/runs") {
            val account = call.requireAccount() ?: return@get
            val task = call.taskOf(account) ?: return@get
            val runs = synchronized(account) { task.runs.reversed() }
            call.respondJson(buildJsonObject {
                put("runs", StubJson.encodeToJsonElement(ListSerializer(ScheduledTaskRunDto.serializer()), runs))
            })
        }
    }
}

/** Runs a scheduled task at once: its message lands in its conversation. Call inside `synchronized(account)`. */
private fun runNow(account: StubAccount, task: StubScheduledTask, now: String): space.pritezo.app.api.ScheduledTaskDto {
    val current = task.task
    val session = account.sessions[current.sessionId]
    val message = session?.let {
        BuddyMessageDto(
            messageId = newStubId("msg"), sessionId = it.sessionId, role = "buddy",
            text = "Scheduled: ${current.title}", createdAt = now, source = "scheduled_task",
        ).also { m ->
            it.messages += m
            it.addActivity("scheduled_run", "Scheduled task ran", current.title)
            it.touch()
        }
    }
    task.runs += ScheduledTaskRunDto(
        scheduledTaskRunId = newStubId("run"), scheduledTaskId = current.scheduledTaskId, sessionId = current.sessionId,
        scheduledFor = now, status = if (message != null) "succeeded" else "failed", createdAt = now, startedAt = now,
        finishedAt = now, resultMessageId = message?.messageId,
        safeSummary = message?.let { "Sent \"${current.title}\"" }, safeFailureReason = if (message == null) "conversation_missing" else null,
    )
    return current.copy(lastRunAt = now, lastOutcome = if (message != null) "succeeded" else "failed", updatedAt = now)
}

/**
 * When [policy] next runs after [now]: its `runAt`, or the next occurrence of its rule in the forms the
 * program's edit sends (`FREQ=DAILY`, `FREQ=WEEKLY;BYDAY=…`, `FREQ=MINUTELY;INTERVAL=n`, time of day from `DTSTART`).
 */
private fun nextRunOf(policy: space.pritezo.app.api.ScheduleSpecDto, now: Instant): String? {
    val rule = policy.rrule ?: return policy.runAt
    val zone = runCatching { ZoneId.of(policy.timezone) }.getOrDefault(ZoneOffset.UTC)
    val start = Regex("DTSTART[^:]*:(\\d{8}T\\d{6})").find(rule)
        ?.let { LocalDateTime.parse(it.groupValues[1], DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")).atZone(zone) }
        ?: now.atZone(zone).truncatedTo(ChronoUnit.MINUTES)
    val parts = rule.substringAfter("RRULE:").split(';').associate { it.substringBefore('=') to it.substringAfter('=') }
    val next = if (parts["FREQ"] == "MINUTELY") {
        val step = Duration.ofMinutes(parts["INTERVAL"]?.toLongOrNull()?.coerceAtLeast(1) ?: 1)
        val first = start.toInstant()
        if (first.isAfter(now)) first else first.plus(step.multipliedBy(Duration.between(first, now).dividedBy(step) + 1))
    } else {
        val days = parts["BYDAY"]?.split(',')
        (0L..7L).map { now.atZone(zone).toLocalDate().plusDays(it).atTime(start.toLocalTime()).atZone(zone) }
            .first { it.toInstant().isAfter(now) && (days == null || it.dayOfWeek.name.take(2) in days) }.toInstant()
    }
    return next.toString()
}
