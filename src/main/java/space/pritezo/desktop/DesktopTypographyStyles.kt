/*
 * Bundles six text styles, editorial and interface, so typography travels as one comparable value.
 */
package space.pritezo.desktop

import androidx.compose.ui.text.TextStyle

internal data class DesktopTypographyStyles(
    val editorialGreeting: TextStyle,
    val editorialHeading: TextStyle,
    val interfaceTitle: TextStyle,
    val interfaceBody: TextStyle,
    val interfaceMeta: TextStyle,
    val interfaceAction: TextStyle,
)
