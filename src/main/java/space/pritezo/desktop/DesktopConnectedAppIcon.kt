/*
 * Draws a connected app's icon tile on the desktop. A bundled drawable, looked up by the app's
 * icon key, is used first. Otherwise the remote icon URL is filtered by desktopConnectedAppIconUrl
 * and loaded asynchronously, with the uppercased first letter of the name shown until a load
 * succeeds.
 */
package space.pritezo.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import java.net.URI
import java.net.URISyntaxException

import org.jetbrains.compose.resources.painterResource

import space.pritezo.app.ui.model.ConnectedApp

private const val HTTPS_DEFAULT_PORT = 443

// Only HTTPS icons from the known provider logo hosts, on the default port and without user info, are loaded.
internal fun desktopConnectedAppIconUrl(iconUrl: String?): String? {
    // Null, empty or whitespace-only input returns null without parsing.
    if (iconUrl.isNullOrBlank()) return null
    val uri = try {
        URI(iconUrl)
    } catch (e: URISyntaxException) {
        // A malformed URL returns null instead of throwing into the composable.
        return null
    }
    // Host matching is exact and case-sensitive, so a subdomain such as cdn.logos.composio.dev is
    // rejected.
    val allowedHost = when (uri.host) {
        "logos.composio.dev", "assets.composio.dev" -> true
        "raw.githubusercontent.com" -> uri.path.startsWith("/ComposioHQ/logo-cdn/")
        else -> false
    }
    val validPort = uri.port == -1 || uri.port == HTTPS_DEFAULT_PORT

    // The input string is returned unchanged, not rebuilt from the parsed URI.
    return iconUrl.takeIf {
        uri.scheme == "https" && allowedHost && uri.rawUserInfo == null && validPort
    }
}

@Composable
internal fun DesktopConnectedAppIcon(app: ConnectedApp) {
    val asset = desktopConnectedAppIconAsset(app.iconKey)
    val iconModifier = Modifier.fillMaxSize().padding(9.dp)

    if (asset != null) {
        Image(
            painter = painterResource(asset.drawableResource()),
            contentDescription = null,
            modifier = iconModifier,
            contentScale = ContentScale.Fit,
        )
        return
    }

    // The URL is filtered again only when iconUrl changes.
    val safeUrl = remember(app.iconUrl) { desktopConnectedAppIconUrl(app.iconUrl) }
    // Keyed on safeUrl so that a new URL resets the flag and the letter shows until the new image
    // loads.
    var imageLoaded by remember(safeUrl) { mutableStateOf(false) }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The first letter of the name is shown until the remote icon has loaded.
        if (!imageLoaded) {
            // An empty name gives empty text.
            Text(
                text = app.name.take(1).uppercase(),
                color = if (app.isConnected) VxbeDesktopColors.bronzeDeep else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        if (safeUrl != null) {
            AsyncImage(
                model = safeUrl,
                contentDescription = null,
                modifier = iconModifier,
                onSuccess = { imageLoaded = true },
                onError = { imageLoaded = false },
                contentScale = ContentScale.Fit,
            )
        }
    }
}
