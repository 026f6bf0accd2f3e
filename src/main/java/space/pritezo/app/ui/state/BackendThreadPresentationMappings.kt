package space.pritezo.app.ui.state

import space.pritezo.app.data.BuddyMessageModel
import space.pritezo.app.data.BuddyWorkTraceStepModel
import space.pritezo.app.data.ResultReceiptModel
import space.pritezo.app.data.RunningActionModel
import space.pritezo.app.ui.ActivityStatus
import space.pritezo.app.ui.model.BuddyTicker
import space.pritezo.app.ui.model.BuddyTickerEvent
import space.pritezo.app.ui.model.ProgressHintPolicy
import space.pritezo.app.ui.model.Receipt
import space.pritezo.app.ui.model.SavedItem

fun RunningActionModel.toBuddyTicker(): BuddyTicker? {
    // Only these three statuses produce a ticker; any other status returns null. Stopping shows
    // its own label instead of a progress hint.
    if (status != ActivityStatus.OnIt && status != ActivityStatus.Working && status != ActivityStatus.Stopping) {
        return null
    }
    val line = if (status == ActivityStatus.Stopping) {
        status.label
    } else {
        ProgressHintPolicy.resolveTickerLine()
    }
    return BuddyTicker(
        currentLine = line,
        elapsedLabel = createdAt.toShortLabel(),
        events = listOf(BuddyTickerEvent(line, "Now", active = true)),
        startedAtEpochMillis = createdAt.toEpochMillisOrNull()
    )
}

/**
 * Summarises the successful steps of a per-turn work trace as a ticker.
 *
 * The ticker text is a generic "Completed N steps" line; each successful step
 * becomes a disclosed event carrying its model-authored line.
 */
fun List<BuddyWorkTraceStepModel>.toBuddyTicker(): BuddyTicker? {
    // Failed steps are dropped, so N counts successes only and an all-failed trace gives null.
    // "Latest" is the last in list order; nothing is sorted.
    val successfulSteps = filter { it.success }
    if (successfulSteps.isEmpty()) return null
    val latest = successfulSteps.last()
    val summary = workTraceSummaryLine(successfulSteps.size)
    return BuddyTicker(
        currentLine = summary,
        elapsedLabel = latest.occurredAt.toShortLabel(),
        events = successfulSteps.map { step ->
            BuddyTickerEvent(
                text = step.modelAuthoredLine,
                timeLabel = step.occurredAt.toShortLabel(),
                id = step.stepId,
                active = false
            )
        }
    )
}

/**
 * 1 gives "Completed 1 step" and 3 gives "Completed 3 steps"; 0 never reaches here.
 */
private fun workTraceSummaryLine(completedSteps: Int): String =
    "Completed $completedSteps ${if (completedSteps == 1) "step" else "steps"}"

/**
 * Projects a backend receipt into a receipt that remembers the turn that asked
 * for the work. Placement is owned by [placeConversationReceipts], so this
 * function performs no transcript search.
 */
fun ResultReceiptModel.toUiReceipt(sourceTurnId: String? = null): Receipt {
    return Receipt(
        id = receiptId,
        actionId = actionId,
        finishedLabel = completedAt.toShortLabel(),
        headline = summary,
        whatWasSaved = whatWasSaved.map { item ->
            SavedItem(
                name = item.title,
                kindLabel = item.kind.toKindLabel(),
                sizeLabel = item.byteSize?.toByteSizeLabel() ?: item.delivery.toDeliveryLabel(),
                actionId = actionId,
                fileId = item.artifactId
            )
        },
        sourceTurnId = sourceTurnId,
        completedAt = completedAt
    )
}

/**
 * Determines the ordinary bubble a receipt belongs under.
 *
 * Precedence:
 * 1. the assistant message explicitly tied to the receipt's action;
 * 2. the latest assistant message from the receipt's source turn;
 * 3. the user instruction that started that turn;
 * 4. otherwise no bubble (a standalone row).
 */
fun placeConversationReceipts(
    messages: List<BuddyMessageModel>,
    receipts: Collection<Receipt>
): ConversationReceiptPlacement {
    // With no receipts there is nothing to place, so messages are not scanned.
    if (receipts.isEmpty()) return ConversationReceiptPlacement(emptyMap(), emptyList())
    val assignments = mutableMapOf<String, MutableList<Receipt>>()
    val standalone = mutableListOf<Receipt>()
    // Each receipt is placed on its own, so several can land under one message id, kept in receipt
    // iteration order. Assistant matches take the last such message; the user fallback takes the
    // first, the instruction that opened the turn.
    receipts.forEach { receipt ->
        val carrier = messages.lastOrNull { message ->
            message.role != "user" && message.relatedActionId == receipt.actionId
        } ?: receipt.sourceTurnId?.let { turnId ->
            messages.lastOrNull { message ->
                message.role != "user" && message.turnId == turnId
            } ?: messages.firstOrNull { message ->
                message.role == "user" && message.turnId == turnId
            }
        }
        if (carrier == null) {
            standalone += receipt
        } else {
            assignments.getOrPut(carrier.messageId) { mutableListOf() } += receipt
        }
    }
    return ConversationReceiptPlacement(assignments, standalone)
}
