package space.pritezo.desktop

/**
 * One mote's whole state — flat fields plus small pre-allocated arrays for friends and trail.
 */
class Mote(val slot: Int) {
    var alive: Boolean = false

    /**
     * Distinguishes the current occupant of this slot from a previous one, so stale references
     * to a reused slot can be detected.
     */
    var generation: Int = 0

    /** Position. */
    var x: Float = 0f
    var y: Float = 0f

    var velocityX: Float = 0f
    var velocityY: Float = 0f
    var forceX: Float = 0f
    var forceY: Float = 0f

    /** Heading in radians. */
    var heading: Float = 0f

    /** How far along its own private noise curve this mote has walked. */
    var noiseCursor: Float = 0f
    var noiseOffsetX: Float = 0f
    var noiseOffsetY: Float = 0f

    /** Local crowding. */
    var heat: Float = 0f

    /** Quantised [heat]. */
    var heatBucket: Int = 0

    var kind: MoteKind = MoteKind.Drifter

    /** 0 = bold, 1 = shy. */
    var shy: Float = 0f

    /** 0 = solitary, 1 = gregarious. */
    var social: Float = 0f

    /** Restlessness. */
    var restless: Float = 0f

    /** Body size in dp. */
    var sizeDp: Float = 0f

    var age: Float = 0f

    /** Seconds this mote is allowed to live before starting to fade out. */
    var lifespan: Float = 0f

    /** 0 = fully present, 1 = fully dissolved. */
    var fade: Float = 0f

    var state: MoteState = MoteState.Wandering
    var stateSeconds: Float = 0f
    var stateDuration: Float = 0f

    // ── Ethology ────────────────────────────────────────────────────────────────────────────
    // Countdown to this mote's next spontaneous twirl.
    var twirlCountdown: Float = 0f

    // ── Courtship ───────────────────────────────────────────────────────────────────────────
    var courtSeconds: Float = 0f
    var courtCooldown: Float = 0f
    /**
     * Starts at -1, which is never a valid array index, so it cannot alias a real slot such as 0.
     */
    var partnerSlot: Int = -1

    /**
     * [generation] of [partnerSlot]'s occupant at the moment courtship was entered, so a recycled
     * partner slot can be told apart from the original partner.
     */
    var partnerGeneration: Int = 0

    // ── Social bonding ──────────────────────────────────────────────────────────────────────
    // The mote this one came from, if any.
    var parentSlot: Int = -1
    /**
     * Checked like partnerGeneration: a reused parent slot carries a different generation.
     */
    var parentGeneration: Int = 0

    // A tiny bounded set of standing social friends.
    val friendSlots: IntArray = IntArray(3)
    val friendGenerations: IntArray = IntArray(3)
    /**
     * Only entries 0 until friendCount of friendSlots and friendGenerations are in use. It must
     * stay within 0..3, the arrays' fixed size.
     */
    var friendCount: Int = 0
    var friendScanCountdown: Float = 0f

    /** A destination this mote is currently walking toward, if [hasGoal]. */
    var goalX: Float = 0f
    var goalY: Float = 0f
    var goalCountdown: Float = 0f
    var hasGoal: Boolean = false

    // ── Encounter reactions ─────────────────────────────────────────────────────────────────
    var flashPhase: Float = 0f
    var flashPeriod: Float = 0f
    var flash: Float = 0f

    // ── Per-mote appearance ─────────────────────────────────────────────────────────────────
    var breathRate: Float = 0f
    var breathOffset: Float = 0f
    var glowBase: Float = 0f

    /** This mote's own glow-breathing range. */
    var glowScale: Float = 1f

    // ── Trail (ring buffer) ─────────────────────────────────────────────────────────────────
    var trailLength: Int = 8
    /**
     * trailHead and trailFilled both start at 0, so a fresh Mote begins with an empty trail.
     */
    var trailHead: Int = 0
    var trailFilled: Int = 0
    var trailCountdown: Float = 0f
    /**
     * Sixteen floats, twice the default trailLength of 8. As a val, this buffer is allocated once
     * with the Mote and never replaced.
     */
    val trail: FloatArray = FloatArray(16)
}
