package space.pritezo.desktop

// ---- Behavior states ------------------------------------------------------------------------

enum class MoteState {
    /** Loitering on a drift. */
    Wandering,
    /** Resting in place. */
    Resting,
    /** A quick dash. */
    Darting,
    /** A paired encounter. */
    Courting,
    /** Aging out before the slot is reused. */
    Fading,
}
