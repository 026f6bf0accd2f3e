/*
 * Turns an icon key string into a connected-app icon asset, and that asset into its bundled
 * drawable resource. The JvmName annotation names the generated JVM class holding these functions.
 * An unknown or null key stops at the first step as null, so no drawable is looked up.
 */
@file:JvmName("DesktopConnectedAppIconAssetKt")

package space.pritezo.desktop

import org.jetbrains.compose.resources.DrawableResource
import space.pritezo.desktop.brand.Res
import space.pritezo.desktop.brand.connected_app_github
import space.pritezo.desktop.brand.connected_app_gmail
import space.pritezo.desktop.brand.connected_app_googlecalendar
import space.pritezo.desktop.brand.connected_app_linear
import space.pritezo.desktop.brand.connected_app_notion
import space.pritezo.desktop.brand.connected_app_outlook

/**
 * Matches exact lowercase keys only, so "GitHub", "google-calendar" or a null key all return null.
 */
fun desktopConnectedAppIconAsset(iconKey: String?): DesktopConnectedAppIconAsset? =
    when (iconKey) {
        "github" -> DesktopConnectedAppIconAsset.GitHub
        "outlook" -> DesktopConnectedAppIconAsset.Outlook
        "linear" -> DesktopConnectedAppIconAsset.Linear
        "notion" -> DesktopConnectedAppIconAsset.Notion
        "gmail" -> DesktopConnectedAppIconAsset.Gmail
        "googlecalendar" -> DesktopConnectedAppIconAsset.GoogleCalendar
        else -> null
    }

/**
 * The when covers the enum with no else branch, so a new asset will not compile until it is given
 * a drawable here.
 */
fun DesktopConnectedAppIconAsset.drawableResource(): DrawableResource =
    when (this) {
        DesktopConnectedAppIconAsset.GitHub -> Res.drawable.connected_app_github
        DesktopConnectedAppIconAsset.Outlook -> Res.drawable.connected_app_outlook
        DesktopConnectedAppIconAsset.Linear -> Res.drawable.connected_app_linear
        DesktopConnectedAppIconAsset.Notion -> Res.drawable.connected_app_notion
        DesktopConnectedAppIconAsset.Gmail -> Res.drawable.connected_app_gmail
        DesktopConnectedAppIconAsset.GoogleCalendar -> Res.drawable.connected_app_googlecalendar
    }
