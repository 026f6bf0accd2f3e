// Backend stand-in: the plain stand-in for the assistant. Its reply is computed from the posted
// message ("You said: …"); a few plain phrasings also do the matching work in the account's state,
// so that the program's screens for them have something real to show:
//   "remember <fact>"          → a memory item           "ask me <question>" → an open check-in
//   "remind me <what>"         → a one-time scheduled task "every <when> <what>" → a recurring one
//   "write <title>"/"draft …"  → an editable document, also saved as a file of the reply's action
//   "keep tab <address>"       → a kept browser tab       "shorthand <name>" → a stated shorthand
//   "connect <app> …"          → a check-in asking to connect that app (one of the stand-in's providers)
//   "sign in to <server>"      → a check-in asking to sign in to a tool server (its page is StubPages')
//   "show me <what>"           → a live handoff: the assistant's browser, for the person to watch
//   "plan <item>, <item>, …"   → a working to-do of those items, ticked as the reply streams
//   "look at <https address>"  → a reply that cites that address as a web source
package stubs

import java.time.Instant
import java.time.temporal.ChronoUnit
import space.pritezo.app.api.BuddyMessageDto
import space.pritezo.app.api.BuddyMessageWebSourceDto
import space.pritezo.app.api.ModelWorkingTodoItemDto
import space.pritezo.app.api.ModelWorkingTodoSnapshotDto
import space.pritezo.app.api.NeedsYouCheckInDto
import space.pritezo.app.api.NeedsYouConnectionRequirementDto
import space.pritezo.app.api.NeedsYouMcpSignInRequirementDto
import space.pritezo.app.api.NeedsYouOptionDto
import space.pritezo.app.api.NeedsYouRequirementDto
import space.pritezo.app.api.PublicKeptBrowserTabDto
import space.pritezo.app.api.PublicRelationshipMemoryItemDto
import space.pritezo.app.api.PublicStatedShorthandDto
import space.pritezo.app.api.ScheduleSpecDto
import space.pritezo.app.api.ScheduledTaskDto
import space.pritezo.app.api.TaskArtifactDto
import space.pritezo.app.api.dto.DocumentBlockDto
import space.pritezo.app.api.dto.EditableArtifactDto
import space.pritezo.app.api.dto.LiveHandoffProjectionDto

internal class StubReply(
    val text: String,
    /** The items of the working to-do this reply works through; null when it has none. */
    val todo: List<String>? = null,
    val webSources: List<BuddyMessageWebSourceDto> = emptyList(),
)

internal object StubReplies {
    /** Builds the reply to [message] and does its work; call inside `synchronized(account)`. */
    fun compose(account: StubAccount, session: StubSession, message: BuddyMessageDto, actionId: String, pages: StubPages): StubReply {
        val text = message.text.trim()
        val lower = text.lowercase()
        val files = message.attachments.takeIf { it.isNotEmpty() }
            ?.joinToString(prefix = " I got ", postfix = ".") { "${it.title} (${it.byteSize ?: 0} bytes)" }
            .orEmpty()
        val planned = text.drop(5).split(',').map { it.trim() }.filter { it.isNotEmpty() }.takeIf { lower.startsWith("plan ") }
        val lookedAt = text.drop(8).trim().takeIf { lower.startsWith("look at https://") }
        val work = when {
            lower.startsWith("remember ") -> remember(account, text.substring(9).trim())
            lower.startsWith("ask me ") -> askMe(session, text.substring(7).trim())
            lower.startsWith("remind me ") -> schedule(account, session, text.substring(10).trim(), recurring = false, text)
            lower.startsWith("every ") -> schedule(account, session, text.substring(6).trim(), recurring = true, text)
            lower.startsWith("write ") -> write(session, text.substring(6).trim(), actionId)
            lower.startsWith("draft ") -> write(session, text.substring(6).trim(), actionId)
            lower.startsWith("keep tab ") -> keepTab(account, text.substring(9).trim())
            lower.startsWith("shorthand ") -> shorthand(account, text.substring(10).trim())
            lower.startsWith("connect ") -> connect(account, session, text.substring(8).trim())
            lower.startsWith("sign in to ") -> signInTo(session, text.substring(11).trim(), pages)
            lower.startsWith("show me ") -> showMe(session, text.substring(8).trim())
            planned != null -> plan(session, planned)
            lookedAt != null -> "I looked at $lookedAt."
            else -> null
        }
        val echo = if (text.isEmpty()) "You sent a file." else "You said: $text"
        return StubReply(
            listOfNotNull(echo + files, work).joinToString("\n\n"),
            todo = planned?.ifEmpty { null },
            webSources = listOfNotNull(lookedAt?.let { BuddyMessageWebSourceDto(it, it.substringAfter("://").substringBefore('/')) }),
        )
    }

    /** The working to-do with the first [done] items completed and the next one in progress. */
    fun todoSnapshot(items: List<String>, done: Int) = ModelWorkingTodoSnapshotDto(
        items.mapIndexed { index, item ->
            ModelWorkingTodoItemDto(item, if (index < done) "completed" else if (index == done) "in_progress" else "pending")
        },
    )

    private fun plan(session: StubSession, items: List<String>): String {
        if (items.isEmpty()) return "There was nothing to plan."
        session.workingTodo = todoSnapshot(items, 0)
        return "I'll work through ${items.size} things: ${items.joinToString(", ")}."
    }

    private fun remember(account: StubAccount, fact: String): String {
        if (fact.isEmpty()) return "There was nothing to remember."
        val now = stubNow()
        val item = PublicRelationshipMemoryItemDto(
            entryId = newStubId("mem"),
            expectedRevisionId = newStubId("rev"),
            kind = "fact",
            interpretationKind = "stated",
            summary = fact,
            withheld = false,
            lifecycleStatus = "active",
            updatedAt = now,
        )
        account.memory[item.entryId] = item
        return "I'll remember that: $fact"
    }

    private fun askMe(session: StubSession, question: String): String {
        val prompt = question.ifEmpty { "Shall I go on?" }
        val checkIn = NeedsYouCheckInDto(
            checkInId = newStubId("chk"),
            taskId = session.sessionId,
            status = "open",
            reason = "question",
            prompt = prompt,
            createdAt = stubNow(),
            options = listOf(NeedsYouOptionDto("yes", "Yes"), NeedsYouOptionDto("no", "No")),
            resumeBehavior = "reply",
        )
        session.checkIns[checkIn.checkInId] = checkIn
        return "I've put the question to you: $prompt"
    }

    private fun schedule(account: StubAccount, session: StubSession, what: String, recurring: Boolean, original: String): String {
        val title = what.ifEmpty { "Check in" }
        val now = Instant.now()
        val next = now.plus(if (recurring) 1 else 1, if (recurring) ChronoUnit.DAYS else ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS)
        val task = ScheduledTaskDto(
            scheduledTaskId = newStubId("sched"),
            sessionId = session.sessionId,
            title = title,
            userFacingSummary = if (recurring) "Every ${title}" else "Reminder: $title",
            status = "active",
            wakePolicy = ScheduleSpecDto(
                kind = if (recurring) "recurring" else "one_time",
                runAt = if (recurring) null else next.toString(),
                rrule = if (recurring) "FREQ=DAILY" else null,
                timezone = "UTC",
                originalText = original,
            ),
            executionKind = "message",
            createdBy = "buddy",
            createdAt = now.toString(),
            nextRunAt = next.toString(),
            scheduleRevision = 1,
        )
        account.scheduledTasks[task.scheduledTaskId] = StubScheduledTask(task)
        return if (recurring) "I'll do that every $title." else "I'll remind you: $title (at $next)."
    }

    private fun write(session: StubSession, title: String, actionId: String): String {
        val name = title.ifEmpty { "Untitled document" }
        val id = newStubId("doc")
        val blocks = listOf(
            DocumentBlockDto(blockId = newStubId("blk"), heading = name),
            DocumentBlockDto(blockId = newStubId("blk"), paragraph = "A first draft of \"$name\". Edit it as you like."),
        )
        val now = stubNow()
        session.editables[id] = StubEditable(
            EditableArtifactDto(id, "document_block_v1", name, blocks, lastEditedBy = "buddy", updatedAt = now),
            revision = 1,
        )
        // The same document, as a markdown file of the reply's action.
        val markdown = "# $name\n\nA first draft of \"$name\". Edit it as you like.\n".toByteArray()
        session.blobs[id] = StubBlob(markdown, "text/markdown", "$name.md")
        session.actions[actionId]?.let { action ->
            session.actions[actionId] = action.copy(
                artifacts = action.artifacts + TaskArtifactDto(
                    artifactId = id,
                    taskId = actionId,
                    kind = "document",
                    title = "$name.md",
                    createdAt = now,
                    delivery = "saved",
                    byteSize = markdown.size.toLong(),
                    mimeType = "text/markdown",
                    downloadPath = "/api/session/actions/$actionId/files/$id/content",
                ),
            )
        }
        return "I wrote a document called \"$name\"."
    }

    private fun keepTab(account: StubAccount, address: String): String {
        if (address.isEmpty()) return "There was no address to keep."
        val now = stubNow()
        val tab = PublicKeptBrowserTabDto(
            ref = newStubId("tab"),
            label = address.substringAfter("://").substringBefore('/').ifEmpty { address },
            address = address,
            state = "kept",
            keptAt = now,
            idleSince = now,
        )
        account.keptTabs[tab.ref] = tab
        return "I'm keeping $address open."
    }

    private fun shorthand(account: StubAccount, name: String): String {
        if (name.isEmpty()) return "There was no shorthand to keep."
        val item = PublicStatedShorthandDto(
            shorthandId = newStubId("sh"),
            name = name,
            parameterKind = "none",
            expectedSourceRevision = newStubId("rev"),
            savedAt = stubNow(),
        )
        account.shorthands[item.shorthandId] = item
        return "I'll know \"$name\" from now on."
    }

    private fun connect(account: StubAccount, session: StubSession, what: String): String {
        val name = what.substringBefore(' ').lowercase()
        val provider = STUB_PROVIDERS.firstOrNull { name in listOf(it.providerKey, it.label.lowercase(), it.providerKey.removePrefix("stub-")) }
            ?: return "There's no app called \"${what.substringBefore(' ')}\" to connect."
        if (account.connectedAccounts.values.any { it.serviceKey == provider.providerKey && it.status == "connected" }) {
            return "${provider.displayName} is connected already."
        }
        val prompt = "Connect ${provider.displayName} so I can go on."
        val requirement = NeedsYouRequirementDto(
            resolutionAction = "connect_account",
            label = "Connect ${provider.displayName}",
            status = "needs_connection",
            connection = NeedsYouConnectionRequirementDto(provider.providerKey, provider.displayName, newStubId("ref")),
        )
        session.checkIns += openCheckIn(session, "connection_required", prompt, requirement)
        return "I need ${provider.displayName} for that: $prompt"
    }

    private fun signInTo(session: StubSession, server: String, pages: StubPages): String {
        val name = server.ifEmpty { "Tool server" }
        val prompt = "Sign in to $name so I can use it."
        val requirement = NeedsYouRequirementDto(
            resolutionAction = "mcp_sign_in",
            label = "Sign in to $name",
            status = "needs_sign_in",
            mcpSignIn = NeedsYouMcpSignInRequirementDto(name, pages.origin, newStubId("ref")),
        )
        session.checkIns += openCheckIn(session, "mcp_sign_in_required", prompt, requirement)
        return "I need you to sign in first: $prompt"
    }

    private fun openCheckIn(session: StubSession, reason: String, prompt: String, requirement: NeedsYouRequirementDto) =
        NeedsYouCheckInDto(
            checkInId = newStubId("chk"),
            taskId = session.sessionId,
            status = "open",
            reason = reason,
            prompt = prompt,
            createdAt = stubNow(),
            requirements = listOf(requirement),
            resumeBehavior = "continue",
        ).let { it.checkInId to it }

    private fun showMe(session: StubSession, what: String): String {
        val title = what.ifEmpty { "the page I'm on" }
        val now = stubNow()
        session.liveHandoff = LiveHandoffProjectionDto(
            handoffId = newStubId("hof"),
            surface = "browser",
            reason = "person_asked",
            mode = "watch",
            status = "available",
            createdAt = now,
            updatedAt = now,
        )
        session.liveHandoffTitle = title
        return "I've opened $title in my browser. You can watch it live from here."
    }
}
