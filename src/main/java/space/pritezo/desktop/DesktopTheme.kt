/*
 * Builds the desktop Material 3 theme from a dark flag and a thread appearance. VxbeDesktopTheme
 * is the entry point: desktopThreadAppearanceColors returns a fixed base scheme for Classic and
 * MoteDrift, and for every other appearance copies that base scheme with five ground colors taken
 * from a per-appearance ThreadAppearanceGround. The typography maps one editorial and one
 * interface font family onto the Material text slots. Shapes come from VxbeDesktopShapes. The
 * composable also turns off the minimum interactive size for all content inside it.
 */
package space.pritezo.desktop

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.Font
import space.pritezo.app.ui.appearance.ThreadAppearance
import space.pritezo.desktop.brand.Res
import space.pritezo.desktop.brand.geist_bold
import space.pritezo.desktop.brand.geist_medium
import space.pritezo.desktop.brand.geist_regular
import space.pritezo.desktop.brand.geist_semibold
import space.pritezo.desktop.brand.newsreader_72pt_medium
import space.pritezo.desktop.brand.newsreader_72pt_regular
import space.pritezo.desktop.brand.newsreader_72pt_semibold

/**
 * Base light scheme, used as is for Classic and MoteDrift and as the template that
 * desktopLightThreadColors copies. Primary and secondary share the same bronze tones, so
 * secondary-styled components look the same as primary ones.
 */
private val LightColors =
  lightColorScheme(
    primary = VxbeDesktopColors.bronze,
    onPrimary = Color.White,
    primaryContainer = VxbeDesktopColors.bronzeWhisper,
    onPrimaryContainer = VxbeDesktopColors.bronzeDeep,
    secondary = VxbeDesktopColors.bronze,
    onSecondary = Color.White,
    secondaryContainer = VxbeDesktopColors.bronzeWhisper,
    onSecondaryContainer = VxbeDesktopColors.bronzePressed,
    tertiary = VxbeDesktopColors.statusInfo,
    background = VxbeDesktopColors.canvas,
    onBackground = VxbeDesktopColors.ink,
    surface = VxbeDesktopColors.raisedSurface,
    onSurface = VxbeDesktopColors.ink,
    surfaceVariant = VxbeDesktopColors.sunkenSurface,
    onSurfaceVariant = VxbeDesktopColors.mutedInk,
    error = VxbeDesktopColors.statusHitWall,
    onError = Color.White,
    outline = VxbeDesktopColors.outline,
    outlineVariant = VxbeDesktopColors.rule,
  )

/**
 * Base dark scheme, the dark counterpart of LightColors. Its accent, container and error colors
 * are kept by every dark appearance, because desktopDarkThreadColors replaces only the ground
 * colors.
 */
private val DarkColors =
  darkColorScheme(
    primary = VxbeDesktopColors.bronzeGlow,
    onPrimary = Color(0xFF3A1F06),
    primaryContainer = Color(0xFF43290F),
    onPrimaryContainer = Color(0xFFF2D6B6),
    secondary = VxbeDesktopColors.bronzeGlow,
    onSecondary = Color(0xFF3A1F06),
    secondaryContainer = Color(0xFF43290F),
    onSecondaryContainer = Color(0xFFF2D6B6),
    tertiary = Color(0xFF8FB6DE),
    background = VxbeDesktopColors.nightCanvas,
    onBackground = VxbeDesktopColors.nightInk,
    surface = VxbeDesktopColors.nightRaised,
    onSurface = VxbeDesktopColors.nightInk,
    surfaceVariant = VxbeDesktopColors.nightHigh,
    onSurfaceVariant = VxbeDesktopColors.nightMutedInk,
    error = Color(0xFFE8938A),
    onError = Color(0xFF48120C),
    outline = VxbeDesktopColors.nightOutline,
    outlineVariant = VxbeDesktopColors.nightRule,
  )

/**
 * Chooses the color scheme in two steps: first the appearance, then the dark flag. For example,
 * (darkTheme = true, PresenceHalo) goes to desktopDarkThreadColors, which returns DarkColors with
 * the halo night grounds. (false, Classic) returns LightColors unchanged.
 */
private fun desktopThreadAppearanceColors(
  darkTheme: Boolean,
  threadAppearance: ThreadAppearance,
): ColorScheme =
  if (threadAppearance == ThreadAppearance.Classic ||
    threadAppearance == ThreadAppearance.MoteDrift
  ) {
    // Classic and MoteDrift skip the ground lookup entirely, so the veil grounds listed for them
    // in the ground functions are never reached through this path.
    if (darkTheme) DarkColors else LightColors
  } else if (darkTheme) {
    // Every other appearance keeps the base accents and replaces only the ground colors.
    desktopDarkThreadColors(threadAppearance)
  } else {
    desktopLightThreadColors(threadAppearance)
  }

/**
 * Maps an appearance to its night ground palette. Because this when is an expression with no else
 * branch, it must name every appearance. That is why Classic and MoteDrift appear here as well.
 */
private fun darkAppearanceGround(appearance: ThreadAppearance): ThreadAppearanceGround =
  when (appearance) {
    // These three appearances share the veil palette. Changing one of them here means giving it
    // its own arm.
    ThreadAppearance.SilkVeil,
    ThreadAppearance.MoteDrift,
    ThreadAppearance.Classic,
    ->
      ThreadAppearanceGround(
        canvas = VxbeDesktopColors.veilNightCanvas,
        surface = VxbeDesktopColors.veilNightSurface,
        raised = VxbeDesktopColors.veilNightRaised,
        rule = VxbeDesktopColors.veilNightRule,
        outline = VxbeDesktopColors.veilNightOutline,
      )
    ThreadAppearance.PresenceHalo ->
      ThreadAppearanceGround(
        canvas = VxbeDesktopColors.haloNightCanvas,
        surface = VxbeDesktopColors.haloNightSurface,
        raised = VxbeDesktopColors.haloNightRaised,
        rule = VxbeDesktopColors.haloNightRule,
        outline = VxbeDesktopColors.haloNightOutline,
      )
    ThreadAppearance.ThinkingLattice ->
      ThreadAppearanceGround(
        canvas = VxbeDesktopColors.latticeNightCanvas,
        surface = VxbeDesktopColors.latticeNightSurface,
        raised = VxbeDesktopColors.latticeNightRaised,
        rule = VxbeDesktopColors.latticeNightRule,
        outline = VxbeDesktopColors.latticeNightOutline,
      )
  }

/**
 * Mirrors darkAppearanceGround with the day palettes. The two functions must be kept in step, so
 * that every appearance has both a night ground and a day ground.
 */
private fun lightAppearanceGround(appearance: ThreadAppearance): ThreadAppearanceGround =
  when (appearance) {
    ThreadAppearance.SilkVeil,
    ThreadAppearance.MoteDrift,
    ThreadAppearance.Classic,
    ->
      ThreadAppearanceGround(
        canvas = VxbeDesktopColors.veilDayCanvas,
        surface = VxbeDesktopColors.veilDaySurface,
        raised = VxbeDesktopColors.veilDayRaised,
        rule = VxbeDesktopColors.veilDayRule,
        outline = VxbeDesktopColors.veilDayOutline,
      )
    ThreadAppearance.PresenceHalo ->
      ThreadAppearanceGround(
        canvas = VxbeDesktopColors.haloDayCanvas,
        surface = VxbeDesktopColors.haloDaySurface,
        raised = VxbeDesktopColors.haloDayRaised,
        rule = VxbeDesktopColors.haloDayRule,
        outline = VxbeDesktopColors.haloDayOutline,
      )
    ThreadAppearance.ThinkingLattice ->
      ThreadAppearanceGround(
        canvas = VxbeDesktopColors.latticeDayCanvas,
        surface = VxbeDesktopColors.latticeDaySurface,
        raised = VxbeDesktopColors.latticeDayRaised,
        rule = VxbeDesktopColors.latticeDayRule,
        outline = VxbeDesktopColors.latticeDayOutline,
      )
  }

/**
 * Fills in the dark scheme's grounds from the appearance's night ground. Canvas becomes background
 * and raised becomes surfaceVariant. Rule becomes outlineVariant, not outline.
 */
private fun desktopDarkThreadColors(threadAppearance: ThreadAppearance): ColorScheme {
  val ground = darkAppearanceGround(threadAppearance)
  // copy keeps every slot not named here, such as onSurface and the primary colors, from
  // DarkColors. Text contrast therefore relies on the base ink colors still reading well on each
  // new canvas.
  return DarkColors.copy(
    background = ground.canvas,
    surface = ground.surface,
    surfaceVariant = ground.raised,
    outline = ground.outline,
    outlineVariant = ground.rule,
  )
}

/**
 * Light counterpart of desktopDarkThreadColors, with the same mapping from ground fields to scheme
 * slots.
 */
private fun desktopLightThreadColors(threadAppearance: ThreadAppearance): ColorScheme {
  val ground = lightAppearanceGround(threadAppearance)
  return LightColors.copy(
    background = ground.canvas,
    surface = ground.surface,
    surfaceVariant = ground.raised,
    outline = ground.outline,
    outlineVariant = ground.rule,
  )
}

/**
 * Must be composable because the resource-backed Font calls it relies on can only run in
 * composition. The Typography is rebuilt each time VxbeDesktopTheme recomposes.
 */
@Composable
private fun vxbeDesktopTypography(): Typography {
  val editorialFamily = desktopEditorialFontFamily()
  val interfaceFamily = desktopInterfaceFontFamily()
  val styles = desktopTypographyStyles(editorialFamily, interfaceFamily)

  // Slots without a copy use a base style directly, and copies only change size and line height.
  // For example, displayLarge grows editorialGreeting from 27/33 sp to 34/40 sp, and headlineSmall
  // shrinks editorialHeading from 22/28 sp to 19/24 sp. The display and headline slots use the
  // editorial family, and the title, body and label slots use the interface family.
  return Typography(
    displayLarge = styles.editorialGreeting.copy(fontSize = 34.sp, lineHeight = 40.sp),
    displayMedium = styles.editorialGreeting,
    displaySmall = styles.editorialHeading,
    headlineLarge = styles.editorialGreeting,
    headlineMedium = styles.editorialHeading,
    headlineSmall = styles.editorialHeading.copy(fontSize = 19.sp, lineHeight = 24.sp),
    titleLarge = styles.interfaceTitle.copy(fontSize = 17.sp, lineHeight = 22.sp),
    titleMedium = styles.interfaceTitle,
    titleSmall = styles.interfaceTitle.copy(fontSize = 13.sp, lineHeight = 17.sp),
    bodyLarge = styles.interfaceBody.copy(fontSize = 13.5.sp, lineHeight = 19.sp),
    bodyMedium = styles.interfaceBody.copy(fontSize = 13.sp, lineHeight = 18.sp),
    bodySmall = styles.interfaceMeta,
    labelLarge = styles.interfaceAction,
    labelMedium = styles.interfaceAction.copy(fontSize = 11.sp, lineHeight = 14.sp),
    labelSmall = styles.interfaceMeta.copy(fontSize = 10.sp, lineHeight = 13.sp),
  )
}

/**
 * Editorial family with regular, medium and semibold faces. Text asking this family for a weight
 * it lacks, such as Bold, is drawn from the nearest face by Compose's font matching.
 */
@Composable
private fun desktopEditorialFontFamily(): FontFamily =
  FontFamily(
    Font(Res.font.newsreader_72pt_regular, FontWeight.Normal),
    Font(Res.font.newsreader_72pt_medium, FontWeight.Medium),
    Font(Res.font.newsreader_72pt_semibold, FontWeight.SemiBold),
  )

/**
 * Interface family with four weights from regular through bold. It is the only family here with a
 * Bold face.
 */
@Composable
private fun desktopInterfaceFontFamily(): FontFamily =
  FontFamily(
    Font(Res.font.geist_regular, FontWeight.Normal),
    Font(Res.font.geist_medium, FontWeight.Medium),
    Font(Res.font.geist_semibold, FontWeight.SemiBold),
    Font(Res.font.geist_bold, FontWeight.Bold),
  )

/**
 * Not composable: it only combines the families it is given into six base styles, which
 * vxbeDesktopTypography then assigns to Material slots. The editorial styles use negative letter
 * spacing, and the interface styles keep the default spacing.
 */
private fun desktopTypographyStyles(
  editorialFamily: FontFamily,
  interfaceFamily: FontFamily,
) =
  DesktopTypographyStyles(
    editorialGreeting =
      TextStyle(
        fontFamily = editorialFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 27.sp,
        lineHeight = 33.sp,
        letterSpacing = (-0.3).sp,
      ),
    editorialHeading =
      TextStyle(
        fontFamily = editorialFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 22.sp,
        lineHeight = 28.sp,
        letterSpacing = (-0.2).sp,
      ),
    interfaceTitle =
      TextStyle(
        fontFamily = interfaceFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 15.sp,
        lineHeight = 20.sp,
      ),
    interfaceBody =
      TextStyle(
        fontFamily = interfaceFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        lineHeight = 18.sp,
      ),
    interfaceMeta =
      TextStyle(
        fontFamily = interfaceFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 11.sp,
        lineHeight = 15.sp,
      ),
    interfaceAction =
      TextStyle(
        fontFamily = interfaceFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 12.sp,
        lineHeight = 16.sp,
      ),
  )

/**
 * threadAppearance defaults to Classic, so callers that pass only darkTheme get the unmodified
 * base schemes.
 */
@Composable
public fun VxbeDesktopTheme(
  darkTheme: Boolean,
  threadAppearance: ThreadAppearance = ThreadAppearance.Classic,
  content: @Composable () -> Unit,
) {
  // Dp.Unspecified means Material components add no padding to reach a minimum touch-target size,
  // so controls inside this theme keep their drawn size.
  CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
    // The scheme and typography are recomputed on each recomposition; nothing here caches them.
    MaterialTheme(
      colorScheme = desktopThreadAppearanceColors(darkTheme, threadAppearance),
      shapes = VxbeDesktopShapes.material,
      typography = vxbeDesktopTypography(),
      content = content,
    )
  }
}
