/*
 * Holds the desktop UI's fixed palette as one singleton of Compose Color constants: a day base of
 * inks and surfaces, a bronze accent scale, status colors, a night palette, one browser canvas,
 * day and night sets for three named atmospheres, and ambient accents. The values carry no logic
 * and are never computed from one another.
 */
package space.pritezo.desktop

import androidx.compose.ui.graphics.Color

object VxbeDesktopColors {
    /**
     * Every value in this object is a Compose ARGB literal whose alpha byte is FF, so all colors
     * here are fully opaque.
     */
    val ink = Color(0xFF191C19)
    val mutedInk = Color(0xFF5C635C)
    val quietInk = Color(0xFF858C85)
    val canvas = Color(0xFFF4F5F1)
    val railSurface = Color(0xFFEFF1EC)
    val raisedSurface = Color(0xFFFFFFFF)
    val sunkenSurface = Color(0xFFE6E9E1)
    val authSurface = Color(0xFFE7EAE3)
    val rule = Color(0xFFDDE1D8)
    val outline = Color(0xFF687267)

    /**
     * buddyMessageSurface equals raisedSurface but is its own value, so changing one leaves the
     * other unchanged.
     */
    val buddyMessageSurface = Color(0xFFFFFFFF)
    val userMessageSurface = Color(0xFFE8EBE3)

    /**
     * Lightest to darkest: bronzeWhisper, bronzeGlow, bronze, bronzePressed, bronzeDeep.
     */
    val bronze = Color(0xFF9C5F28)
    val bronzePressed = Color(0xFF7F4A1B)
    val bronzeWhisper = Color(0xFFF0E4D6)
    val bronzeDeep = Color(0xFF5E3712)
    val bronzeGlow = Color(0xFFCE8E52)

    /**
     * Status colors, one per state name; this object defines no night variants for them.
     */
    val statusWorking = Color(0xFF2F7D6E)
    val statusDone = Color(0xFF3F7D53)
    val statusNeedsYou = Color(0xFFB07214)
    val statusHitWall = Color(0xFFB2483C)
    val statusInfo = Color(0xFF3A6591)
    val statusPaused = Color(0xFF6E756D)

    // ── Night palette ──
    val nightCanvas = Color(0xFF131614)
    val nightRail = Color(0xFF171B18)
    val nightRaised = Color(0xFF1B1F1C)
    val nightHigh = Color(0xFF252A26)
    val nightInk = Color(0xFFEDEFEB)
    val nightMutedInk = Color(0xFF9AA39C)
    val nightRule = Color(0xFF2C322D)
    val nightOutline = Color(0xFF667168)

    // ── Browser canvas ──
    val browserCanvas = Color(0xFF121417)

    // ── Lattice atmosphere ──
    val latticeDayCanvas = Color(0xFFF2F2EC)
    /**
     * The day surface of each of the three atmospheres is the same white as raisedSurface, yet
     * each is a separate value.
     */
    val latticeDaySurface = Color(0xFFFFFFFF)
    val latticeDayRaised = Color(0xFFE4E6DC)
    val latticeDayRule = Color(0xFFDBDED2)
    val latticeDayOutline = Color(0xFF7B8378)
    /**
     * Each atmosphere defines the same five roles in both modes: canvas, surface, raised, rule and
     * outline.
     */
    val latticeNightCanvas = Color(0xFF0F1210)
    val latticeNightSurface = Color(0xFF181C19)
    val latticeNightRaised = Color(0xFF232823)
    val latticeNightRule = Color(0xFF2A302B)
    val latticeNightOutline = Color(0xFF68766A)

    // ── Halo atmosphere ──
    val haloDayCanvas = Color(0xFFF5F3EE)
    val haloDaySurface = Color(0xFFFFFFFF)
    val haloDayRaised = Color(0xFFE9E5DB)
    val haloDayRule = Color(0xFFE0DBCF)
    val haloDayOutline = Color(0xFF7F7B70)
    val haloNightCanvas = Color(0xFF141210)
    val haloNightSurface = Color(0xFF1C1A17)
    val haloNightRaised = Color(0xFF272420)
    val haloNightRule = Color(0xFF302C27)
    val haloNightOutline = Color(0xFF687064)

    // ── Veil atmosphere ──
    val veilDayCanvas = Color(0xFFF1F3F3)
    val veilDaySurface = Color(0xFFFFFFFF)
    val veilDayRaised = Color(0xFFE2E6E6)
    val veilDayRule = Color(0xFFD9DEDE)
    val veilDayOutline = Color(0xFF7B8585)
    val veilNightCanvas = Color(0xFF101314)
    val veilNightSurface = Color(0xFF181B1C)
    val veilNightRaised = Color(0xFF222627)
    val veilNightRule = Color(0xFF2A2F30)
    val veilNightOutline = Color(0xFF667174)

    // ── Ambient accents ──
    val ambientBronze = Color(0xFFB4763A)
    val ambientSage = Color(0xFF7E8C6B)
    val ambientDeep = Color(0xFF24322B)
}
