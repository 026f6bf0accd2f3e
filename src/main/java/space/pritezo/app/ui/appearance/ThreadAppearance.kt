/*
 * Lists the thread background choices, each with the value used to store or send it and the label
 * and description shown to the person.
 */
package space.pritezo.app.ui.appearance

enum class ThreadAppearance(
    val wireValue: String,
    val label: String,
    val description: String,
) {
    Classic("classic", "Classic", "The original quiet VXBE canvas."),
    SilkVeil("silk_veil", "Silk veil", "Slow copper and sage bands on warm paper."),
    ThinkingLattice("thinking_lattice", "Thinking lattice", "A calm field of dots with soft traveling light."),
    PresenceHalo("presence_halo", "Presence halo", "Warm glows that gently follow your attention."),
    MoteDrift("mote_drift", "Mote drift", "Small lights that drift, find each other, and fade.");

    companion object {
        /**
         * Null and unknown values fall back to Classic instead of failing.
         */
        fun fromWire(value: String?): ThreadAppearance =
            entries.firstOrNull { it.wireValue == value } ?: Classic
    }
}
