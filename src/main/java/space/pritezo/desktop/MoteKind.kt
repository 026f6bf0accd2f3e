package space.pritezo.desktop

/**
 * Reordering entries changes their ordinals and any code relying on them.
 */
enum class MoteKind {
    /** Gregarious. */
    Socialite,
    /** Restless, wide wander. */
    Explorer,
    /** Shy, keeps to itself. */
    Loner,
    /** The quiet middle. */
    Drifter,
}
