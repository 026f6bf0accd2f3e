package space.pritezo.app.ui

/**
 * The Buddy-activity vocabulary for the home thread. The pill reads like a sentence
 * ("On it", "Working", "Stopping", "Needs you") or a quiet past tense ("Done",
 * "Couldn't finish", "Paused").
 */
enum class ActivityStatus(val label: String) {
    /**
     * Labels are shown as-is in the status pill; HitWall reads "Couldn't finish".
     */
    OnIt("On it"),
    Working("Working"),
    Stopping("Stopping"),
    NeedsYou("Needs you"),
    Done("Done"),
    HitWall("Couldn't finish"),
    Paused("Paused"),
}
