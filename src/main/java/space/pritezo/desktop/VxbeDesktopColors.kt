package space.pritezo.desktop

import androidx.compose.ui.graphics.Color

/**
 * Values are 0xAARRGGBB, and the leading FF makes every color fully opaque, so none of them blend
 * with what is beneath.
 */
object VxbeDesktopColors {
    val Ink = Color(0xFF191C19)
    val MutedInk = Color(0xFF5C635C)
    val QuietInk = Color(0xFF858C85)
    val Canvas = Color(0xFFF4F5F1)
    val RailSurface = Color(0xFFEFF1EC)
    val RaisedSurface = Color(0xFFFFFFFF)
    val SunkenSurface = Color(0xFFE6E9E1)
    val AuthSurface = Color(0xFFE7EAE3)
    val Rule = Color(0xFFDDE1D8)
    val Outline = Color(0xFF687267)

    /**
     * BuddyMessageSurface equals RaisedSurface but is its own value, so changing one leaves the
     * other unchanged.
     */
    val BuddyMessageSurface = Color(0xFFFFFFFF)
    val UserMessageSurface = Color(0xFFE8EBE3)

    /**
     * Lightest to darkest: BronzeWhisper, BronzeGlow, Bronze, BronzePressed, BronzeDeep.
     */
    val Bronze = Color(0xFF9C5F28)
    val BronzePressed = Color(0xFF7F4A1B)
    val BronzeWhisper = Color(0xFFF0E4D6)
    val BronzeDeep = Color(0xFF5E3712)
    val BronzeGlow = Color(0xFFCE8E52)

    val StatusWorking = Color(0xFF2F7D6E)
    val StatusDone = Color(0xFF3F7D53)
    val StatusNeedsYou = Color(0xFFB07214)
    val StatusHitWall = Color(0xFFB2483C)
    val StatusInfo = Color(0xFF3A6591)
    val StatusPaused = Color(0xFF6E756D)

    // ── Night palette ──
    val NightCanvas = Color(0xFF131614)
    /**
     * Night surfaces lighten in order: rail, raised, high (red channel 0x17, 0x1B, 0x25).
     */
    val NightRail = Color(0xFF171B18)
    val NightRaised = Color(0xFF1B1F1C)
    val NightHigh = Color(0xFF252A26)
    val NightInk = Color(0xFFEDEFEB)
    val NightMutedInk = Color(0xFF9AA39C)
    val NightRule = Color(0xFF2C322D)
    val NightOutline = Color(0xFF667168)

    // ── Browser canvas ──
    val BrowserCanvas = Color(0xFF121417)

    // ── Lattice atmosphere ──
    val LatticeDayCanvas = Color(0xFFF2F2EC)
    /**
     * Lattice, Halo and Veil each set the same ten roles (Canvas, Surface, Raised, Rule and
     * Outline for day and night), so a new atmosphere needs all ten.
     */
    val LatticeDaySurface = Color(0xFFFFFFFF)
    val LatticeDayRaised = Color(0xFFE4E6DC)
    val LatticeDayRule = Color(0xFFDBDED2)
    val LatticeDayOutline = Color(0xFF7B8378)
    val LatticeNightCanvas = Color(0xFF0F1210)
    val LatticeNightSurface = Color(0xFF181C19)
    val LatticeNightRaised = Color(0xFF232823)
    val LatticeNightRule = Color(0xFF2A302B)
    val LatticeNightOutline = Color(0xFF68766A)

    // ── Halo atmosphere ──
    val HaloDayCanvas = Color(0xFFF5F3EE)
    val HaloDaySurface = Color(0xFFFFFFFF)
    val HaloDayRaised = Color(0xFFE9E5DB)
    val HaloDayRule = Color(0xFFE0DBCF)
    val HaloDayOutline = Color(0xFF7F7B70)
    val HaloNightCanvas = Color(0xFF141210)
    val HaloNightSurface = Color(0xFF1C1A17)
    val HaloNightRaised = Color(0xFF272420)
    val HaloNightRule = Color(0xFF302C27)
    val HaloNightOutline = Color(0xFF687064)

    // ── Veil atmosphere ──
    val VeilDayCanvas = Color(0xFFF1F3F3)
    val VeilDaySurface = Color(0xFFFFFFFF)
    val VeilDayRaised = Color(0xFFE2E6E6)
    val VeilDayRule = Color(0xFFD9DEDE)
    val VeilDayOutline = Color(0xFF7B8585)
    val VeilNightCanvas = Color(0xFF101314)
    val VeilNightSurface = Color(0xFF181B1C)
    val VeilNightRaised = Color(0xFF222627)
    val VeilNightRule = Color(0xFF2A2F30)
    val VeilNightOutline = Color(0xFF667174)

    // ── Ambient accents ──
    val AmbientBronze = Color(0xFFB4763A)
    val AmbientSage = Color(0xFF7E8C6B)
    val AmbientDeep = Color(0xFF24322B)
}
