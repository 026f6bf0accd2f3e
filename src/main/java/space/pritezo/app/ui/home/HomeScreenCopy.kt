package space.pritezo.app.ui.home

import space.pritezo.app.data.ModelWorkingTodoStatus

/**
 * Kept as a top-level const so it can be spliced into the FILE_TOO_LARGE_FAILURE constant at
 * compile time.
 */
private const val TRY_SMALLER_FILE = "Try a smaller one."

internal object HomeScreenCopy {
    const val OPENING_CONVERSATION = "Opening this chat..."
    const val RECENT_CHATS_TITLE = "Recent chats"
    const val NEW_THREAD_ACTION = "New thread"
    const val SHOW_RECENT_CHATS_ACTION = "Show fewer chats"
    const val SEE_PROGRESS_ACTION = "See progress"
    const val HIDE_PROGRESS_ACTION = "Hide progress"
    const val WORK_TRACE_STEP_SUCCEEDED = "Done"
    const val WORK_TRACE_STEP_FAILED = "Didn't work"
    const val LIVE_EVERYWHERE_UP_TO_DATE_LABEL = "Up to date across your devices"
    const val LIVE_EVERYWHERE_CATCHING_UP_LABEL = "Catching up across your devices"
    const val LOADING_EARLIER_MESSAGES = "Loading earlier messages…"
    const val LOAD_EARLIER_MESSAGES_ACTION = "Load earlier messages"
    const val RETRY_EARLIER_MESSAGES_ACTION = "Try earlier messages again"
    const val ATTACHMENT_MENU_ACTION = "Add something"
    const val REMOVE_FILE_ACTION = "Remove file"
    const val DROP_ATTACHMENT_GUIDANCE = "Drop to add"
    const val UNSUPPORTED_DROP_GUIDANCE = "That file type isn't supported"
    const val ATTACHMENT_PREPARING_GUIDANCE = "Getting that ready…"
    const val DROPPED_ATTACHMENT_PREPARING_GUIDANCE = "Attaching…"
    const val PASTED_ATTACHMENT_PREPARING_GUIDANCE = "Adding what you pasted…"
    const val REPLACING_ATTACHMENT_GUIDANCE = "Replacing file…"
    const val MEDIA_LOADING_LABEL = "Loading shared media..."
    const val MEDIA_UNAVAILABLE_LABEL = "This media isn't available right now."
    const val RETRY_MEDIA_ACTION = "Try again"
    const val PLAY_VIDEO_ACTION = "Play video"
    const val PAUSE_VIDEO_ACTION = "Pause video"
    const val PLAY_YOUTUBE_VIDEO_ACTION = "Play YouTube video"
    const val OPEN_WEB_SOURCE_ACTION = "Open this page"
    const val YOUTUBE_VIDEO_UNAVAILABLE_LABEL =
        "This YouTube video isn't available here. You can try it again."
    const val CLOSE_VIDEO_ACTION = "Close video"
    const val OPEN_VIDEO_IN_ANOTHER_APP_ACTION = "Open in another app"
    const val OPENING_VIDEO_IN_ANOTHER_APP_LABEL = "Opening in another app…"
    const val VIDEO_PLAYBACK_UNAVAILABLE_LABEL =
        "This video can't play here. You can open it in another app."
    const val VIDEO_POSITION_ACTION = "Video position"
    const val CLOSE_MEDIA_ACTION = "Close media"
    const val SAVED_FILES_LABEL = "Saved for you"
    const val OPEN_SAVED_FILE_DESCRIPTION = "Open this saved file"
    const val COMPOSER_PLACEHOLDER = "What should we work on?"
    const val EMPTY_CONVERSATION_DETAIL =
        "Ask in your own words. Buddy keeps you posted here and checks in when he needs you."
    const val EMPTY_CONVERSATION_FIRST_EVER_DETAIL =
        "Buddy is an AI who works for you. He keeps going after you close the laptop, so you can get on with your day. Say hi to meet him."
    const val EMAIL_THREAD_DESCRIPTION = "This conversation started by email"
    const val TEXT_THREAD_DESCRIPTION = "This conversation started by text"
    const val REMOVE_IMAGE_DESCRIPTION = "Remove image"
    const val LIVE_READY_LABEL = "Ready when you are"
    const val LIVE_UP_TO_DATE_LABEL = "Up to date"
    const val LIVE_CATCHING_UP_LABEL = "Catching up"
    const val FILE_PREPARATION_FAILURE = "That file couldn't be prepared to send. Try another one."
    const val EMPTY_FILE_PREPARATION_FAILURE = "That file is empty. Try another one."
    const val FILE_TOO_LARGE_FAILURE = "That file is too big to send here. $TRY_SMALLER_FILE"
    const val VIDEO_FILE_TOO_LARGE_FAILURE = "That video is too big to send here. Try a shorter clip."
    const val VIDEO_SHRINK_FAILURE =
        "That video is too big to send here and couldn't be made smaller. Try a shorter clip."
    const val VIDEO_UNREADABLE_FAILURE =
        "This video couldn't be read, so it can't be sent. If it plays on your PC, save a new copy and try that."
    const val VIDEO_SEND_NEEDS_HEVC_EXTENSION =
        "To make this video small enough to send, your PC needs Microsoft's HEVC Video Extensions. The Microsoft Store page for them is open. Once they're installed, come back and the send picks up again."
    const val VIDEO_PREPARING_LABEL = "Preparing video"
    const val VIDEO_PLAYBACK_COPY_FAILED_LABEL =
        "This video couldn't be made ready to play here. You can still open it in another app."
    const val CHOOSE_ATTACHMENT_DIALOG_TITLE = "Choose a file, photo, or video for Buddy"
    const val ATTACHMENT_FILE_FILTER_LABEL =
        "Photos, videos, and documents (PDF, Word, Excel, PowerPoint, Open Document, rich text, text, Markdown, CSV, JSON, code, config, and log files)"
    const val WORKING_NOTES_TITLE = "Working notes"
    const val WORKING_NOTES_EXPANDED_STATE = "Working notes open"
    const val WORKING_NOTES_COLLAPSED_STATE = "Working notes closed"
    const val SHOW_WORKING_NOTES_ACTION = "Show working notes"
    const val HIDE_WORKING_NOTES_ACTION = "Hide working notes"
    const val WORKING_NOTE_PENDING = "Not started"
    const val WORKING_NOTE_IN_PROGRESS = "Working on it"
    const val WORKING_NOTE_DONE = "Done"

    /**
     * Must match the literal placeholder written in the withName strings below, or the name is
     * never substituted.
     */
    private const val NAME_TOKEN = "{name}"

    /**
     * No checks are made: completed 2 and total 5 gives "2 of 5 done", and 0 of 0 is printed as
     * is.
     */
    fun workingNotesProgressLabel(completed: Int, total: Int): String =
        "$completed of $total done"

    /**
     * This when is used as an expression with no else, so it compiles only while it covers every
     * ModelWorkingTodoStatus value.
     */
    fun workingNoteStatusLabel(status: ModelWorkingTodoStatus): String = when (status) {
        ModelWorkingTodoStatus.Pending -> WORKING_NOTE_PENDING
        ModelWorkingTodoStatus.InProgress -> WORKING_NOTE_IN_PROGRESS
        ModelWorkingTodoStatus.Completed -> WORKING_NOTE_DONE
    }

    fun allChatsAction(count: Int): String = "All chats ($count)"

    /**
     * Zero and negative counts both read "Nothing needs you"; 1 is singular, and 3 becomes "3
     * things need you".
     */
    fun threadAttentionLabel(needsYouCount: Int): String = when {
        needsYouCount <= 0 -> "Nothing needs you"
        needsYouCount == 1 -> "Needs you"
        else -> "$needsYouCount things need you"
    }

    // Picks an opening line from the local hour and the date; day-specific lines
    // only show on their ISO weekday.
    fun emptyRoomOpening(hour: Int, isoDayNumber: Int, dayOfYear: Int, seed: Int, personName: String?): String {
        // The buckets are 5–11 morning, 12–16 afternoon and 17–20 evening. Every other value falls
        // to late night, including 21–4 and out-of-range hours such as 24 or -1.
        val timeOfDay = when (hour) {
            in 5..11 -> MORNING_OPENINGS
            in 12..16 -> AFTERNOON_OPENINGS
            in 17..20 -> EVENING_OPENINGS
            else -> LATE_NIGHT_OPENINGS
        }
        // Every pool has at least one line with no day set, so candidates is never empty and the
        // modulo below never divides by zero. On a Saturday morning, for example, the four undated
        // lines plus the two Saturday lines give six candidates.
        val candidates = timeOfDay.filter { it.isoDayNumber == null || it.isoDayNumber == isoDayNumber }
        // The index is stable for a given seed and day and shifts by 31 per day. For example, seed
        // 3 on day 10 gives 313, and 313 mod 4 is 1, which picks "Good morning" on a weekday
        // morning. Int.mod keeps the index non-negative even if seed is negative or the sum
        // overflows.
        val opening = candidates[(seed + dayOfYear * 31).mod(candidates.size)]
        // A null, empty or whitespace-only name uses the name-free variant, so no stray comma or
        // blank appears.
        return if (personName.isNullOrBlank()) {
            opening.withoutName
        } else {
            // Every occurrence of the token is replaced, and the name is inserted as given,
            // without trimming.
            opening.withName.replace(NAME_TOKEN, personName)
        }
    }

    /**
     * List order matters because the index picks by position. Filtering keeps this order, so day
     * lines always follow the undated ones. Saturday has two entries here, which makes a Saturday
     * greeting more likely on that morning.
     */
    private val MORNING_OPENINGS = listOf(
        RoomOpeningLine("Morning, {name}.", "Morning."),
        RoomOpeningLine("Good morning, {name}.", "Good morning."),
        RoomOpeningLine("What are we getting into today, {name}?", "What are we getting into today?"),
        RoomOpeningLine("What's today looking like, {name}?", "What's today looking like?"),
        RoomOpeningLine("Happy Friday, {name}.", "Happy Friday.", isoDayNumber = 5),
        RoomOpeningLine("Happy Saturday, {name}.", "Happy Saturday.", isoDayNumber = 6),
        RoomOpeningLine("Happy Sunday, {name}.", "Happy Sunday.", isoDayNumber = 7),
        RoomOpeningLine("Welcome to the weekend, {name}.", "Welcome to the weekend.", isoDayNumber = 6),
    )
    private val AFTERNOON_OPENINGS = listOf(
        RoomOpeningLine("Good afternoon, {name}.", "Good afternoon."),
        RoomOpeningLine("What's new, {name}?", "What's new?"),
        RoomOpeningLine("Back at it, {name}.", "Back at it."),
        RoomOpeningLine("Where should we start, {name}?", "Where should we start?"),
        RoomOpeningLine("That Friday feeling, {name}.", "That Friday feeling.", isoDayNumber = 5),
    )
    private val EVENING_OPENINGS = listOf(
        RoomOpeningLine("Good evening, {name}.", "Good evening."),
        RoomOpeningLine("How was your day, {name}?", "How was your day?"),
        RoomOpeningLine("There you are, {name}.", "There you are."),
        RoomOpeningLine("Evening, {name}.", "Evening."),
    )
    /**
     * Both fields hold the same text, so no name is shown late at night even when one is known.
     */
    private val LATE_NIGHT_OPENINGS = listOf(
        RoomOpeningLine("What's on your mind tonight?", "What's on your mind tonight?"),
        RoomOpeningLine("Hello, night owl.", "Hello, night owl."),
    )

    /**
     * A null isoDayNumber means the line fits any day. Otherwise the value uses ISO numbering, 1
     * for Monday through 7 for Sunday, so 5 limits a line to Fridays.
     */
    private class RoomOpeningLine(
        val withName: String,
        val withoutName: String,
        val isoDayNumber: Int? = null,
    )
}
