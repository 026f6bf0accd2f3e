/*
 * Builds a self-contained HTML page for the browser tab after the sign-in callback, with one of
 * three title and message pairs chosen by outcome. Every asset is inlined as a base64 data URL:
 * the flow mark PNG, the wordmark SVG and two fonts. Each asset is read and encoded lazily on the
 * first page build, then reused. Light and dark colours come from a prefers-color-scheme media
 * query, and dark mode inverts the wordmark.
 */
package space.pritezo.desktop

import java.net.URI
import java.util.Base64

import space.pritezo.desktop.brand.Res

/**
 * Same PNG as the in-app flow mark. requireNotNull here gives no message of its own.
 */
private val callbackFlowMark by lazy {
    Base64.getEncoder().encodeToString(
        requireNotNull(
            Thread.currentThread().contextClassLoader
                .getResourceAsStream(CANONICAL_TRANSPARENT_VXBE_FLOW_MARK_RESOURCE),
        ).use { it.readBytes() },
    )
}

/**
 * Returns one string. The title appears in the tab title, followed by " · VXBE", and again in the
 * heading. The message fills the paragraph.
 */
internal fun desktopBrowserCallbackPage(outcome: DesktopBrowserCallbackOutcome): String {
    // Titles and messages are inserted into the HTML unescaped, so they are written with entities
    // already, as in "didn&#39;t".
    val (title, message) = when (outcome) {
        DesktopBrowserCallbackOutcome.ContinueInApp ->
            "Continue in VXBE" to "You can close this tab and return to the app."
        DesktopBrowserCallbackOutcome.Denied ->
            "Sign-in didn&#39;t finish" to
                "Return to the VXBE desktop app to try again. You can close this tab."
        DesktopBrowserCallbackOutcome.Invalid ->
            "Try signing in again" to
                "This sign-in link is no longer valid. Return to the VXBE desktop app and try again."
    }

    // Interpolating the lazy properties here is what loads them, so a missing or unreadable asset
    // surfaces as an exception from this call. A lazy whose initializer throws stays uninitialized
    // and is retried on the next call. trimIndent strips the shared indentation.
    return """
        <!doctype html>
        <html lang="en">
        <head>
          <meta charset="utf-8">
          <meta name="viewport" content="width=device-width, initial-scale=1">
          <meta name="color-scheme" content="light dark">
          <title>$title · VXBE</title>
          <style>
            @font-face { font-family: Geist; src: url('data:font/ttf;base64,$callbackBodyFont') format('truetype'); font-display: swap; }
            @font-face { font-family: Newsreader; src: url('data:font/ttf;base64,$callbackHeadingFont') format('truetype'); font-display: swap; }
            :root { color-scheme: light dark; background: #f4f5f1; color: #191c19; }
            * { box-sizing: border-box; }
            body { margin: 0; min-height: 100svh; display: grid; place-items: center; padding: 48px 28px; font-family: Geist, sans-serif; }
            main { width: 100%; max-width: 440px; }
            .brand { display: flex; align-items: center; gap: 12px; margin-bottom: 44px; }
            .mark { width: 46px; height: 46px; object-fit: contain; }
            .wordmark { width: 100px; height: auto; }
            h1 { margin: 0 0 16px; font-family: Newsreader, Georgia, serif; font-size: clamp(34px, 6vw, 44px); font-weight: 400; line-height: 1.1; letter-spacing: -0.025em; }
            p { max-width: 360px; margin: 0; color: #5c635c; font-size: 16px; line-height: 1.6; }
            @media (prefers-color-scheme: dark) {
              :root { background: #131614; color: #eef1eb; }
              p { color: #adb6ad; }
              .wordmark { filter: invert(1); }
            }
          </style>
        </head>
        <body>
          <main aria-labelledby="heading">
            <div class="brand">
              <img class="mark" src="data:image/png;base64,$callbackFlowMark" alt="" width="46" height="46">
              <img class="wordmark" src="data:image/svg+xml;base64,$callbackWordmark" alt="VXBE" width="100" height="22">
            </div>
            <h1 id="heading">$title</h1>
            <p>$message</p>
          </main>
        </body>
        </html>
    """.trimIndent()
}

/**
 * Paths are resolved through Res.getUri, not the class loader used for the flow mark.
 */
private val callbackWordmark by lazy { callbackResource("drawable/vxbe_wordmark.svg") }
private val callbackBodyFont by lazy { callbackResource("font/geist_regular.ttf") }
private val callbackHeadingFont by lazy { callbackResource("font/newsreader_72pt_regular.ttf") }

/**
 * Opens the URI as a URL stream and reads every byte, with use closing the stream. It returns
 * basic base64 without line breaks, which data URLs need.
 */
private fun callbackResource(path: String): String =
    URI(Res.getUri(path)).toURL().openStream().use { stream ->
        Base64.getEncoder().encodeToString(stream.readBytes())
    }
