/*
 * Renders chat Markdown for Compose Desktop from either a caller-supplied parse state or one
 * parsed live from the raw text. An error state falls back to plain text, and a loading state
 * shows streaming dots. In a loaded state, link clicks go through a custom UriHandler installed as
 * LocalUriHandler, which routes each URI to mail, YouTube, in-app web or system-browser callbacks.
 * Fenced and indented code both render as one card with a language header and a copy button. The
 * copy button's confirmation icon reverts on a timer. A separate warmup routine runs the parser
 * over a sample several times before real use.
 */
package space.pritezo.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.compose.components.markdownComponents
import com.mikepenz.markdown.compose.elements.MarkdownCodeBlock
import com.mikepenz.markdown.compose.elements.MarkdownCodeFence
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.m3.markdownColor
import com.mikepenz.markdown.m3.markdownTypography
import com.mikepenz.markdown.model.ReferenceLinkHandlerImpl
import com.mikepenz.markdown.model.State
import com.mikepenz.markdown.model.rememberMarkdownState
import java.awt.datatransfer.StringSelection
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.parser.MarkdownParser

internal const val DESKTOP_MARKDOWN_PARSE_CACHE_MAX_ENTRIES = 128

internal const val DESKTOP_MARKDOWN_PARSE_CACHE_MAX_TOTAL_CHARS = 600_000L
internal const val DESKTOP_MARKDOWN_PARSE_CACHE_OVERSIZE_DIVISOR = 4L
internal const val DESKTOP_MARKDOWN_PARSE_CACHE_INITIAL_CAPACITY = 64
internal const val DESKTOP_MARKDOWN_PARSE_CACHE_LOAD_FACTOR = 0.75f

/**
 * The sample covers bold, a link, inline code, a list and a fenced block, so each pass goes
 * through those parser paths.
 */
private const val DESKTOP_MARKDOWN_WARMUP_PASSES = 4

private const val DESKTOP_MARKDOWN_WARMUP_SAMPLE =
  "Warmup **parse** with a [link](https://example.com) and `inline code`.\n\n" +
    "- one\n- two\n\n" +
    "```kotlin\nval warmup = true\n```"

/** Brief confirmation after copying a code block. */
private const val DESKTOP_MARKDOWN_COPIED_CONFIRMATION_MILLIS = 1_600L

/**
 * A single top-level instance, created once when this file's class loads and shared by every
 * caller in the module.
 */
internal val desktopMarkdownParseCache = DesktopMarkdownParseCache()

@Composable
internal fun DesktopBuddyMarkdown(
  content: String,
  preparedState: State? = null,
  modifier: Modifier = Modifier,
  onOpenYouTubeVideo: ((String) -> Unit)? = null,
  onOpenWebLink: ((String) -> Unit)? = null,
  onOpenMailLink: (String) -> Unit = { address -> openDesktopMailAddress(address) },
) {
  val primaryColor = MaterialTheme.colorScheme.secondary
  val hoverColor = MaterialTheme.colorScheme.primary
  val primaryStyle =
    SpanStyle(
      color = primaryColor,
      fontWeight = FontWeight.SemiBold,
      textDecoration = TextDecoration.Underline,
    )
  // Every state keeps the underline, so a link stays recognizable while it changes. Focus and
  // hover switch to the primary color, hover adds a 10% tint behind the text, and press dims the
  // base color to 72% alpha.
  val linkStyles =
    TextLinkStyles(
      style = primaryStyle,
      focusedStyle =
        SpanStyle(
          color = hoverColor,
          textDecoration = TextDecoration.Underline,
        ),
      hoveredStyle =
        SpanStyle(
          color = hoverColor,
          background = primaryColor.copy(alpha = 0.10f),
          textDecoration = TextDecoration.Underline,
        ),
      pressedStyle =
        SpanStyle(
          color = primaryColor.copy(alpha = 0.72f),
          textDecoration = TextDecoration.Underline,
        ),
    )
  // A prepared state wins, and the live parser is composed only when none is passed.
  val renderState = preparedState ?: rememberDesktopLiveMarkdownRenderState(content)
  when (renderState) {
    is State.Error -> Text(text = content, modifier = modifier)
    is State.Loading -> {
      DesktopStreamingDots(modifier)
    }
    else -> {
      // Keyed on the three callbacks, so passing new lambda instances rebuilds the handler. The
      // system-browser opener is fixed.
      val uriHandler =
        remember(
          onOpenYouTubeVideo,
          onOpenWebLink,
          onOpenMailLink,
        ) {
          desktopMarkdownUriHandler(
            onOpenYouTubeVideo = onOpenYouTubeVideo,
            onOpenWebLink = onOpenWebLink,
            openInSystemBrowser = { url ->
              openDesktopWebAddress(url)
            },
            openInMailClient = onOpenMailLink,
          )
        }
      // Link clicks inside the Markdown tree resolve LocalUriHandler, so providing it here makes
      // them go through the routing handler instead of the platform default.
      CompositionLocalProvider(LocalUriHandler provides uriHandler) {
        // Both fenced and indented code blocks are handed to the same card composable, so they
        // look identical and both get the copy button.
        Markdown(
          renderState,
          colors =
            markdownColor(
              text = MaterialTheme.colorScheme.onSurface,
            ),
          typography =
            markdownTypography(
              text = VxbeDesktopType.conversationBody,
              paragraph = VxbeDesktopType.conversationBody,
              ordered = VxbeDesktopType.conversationBody,
              bullet = VxbeDesktopType.conversationBody,
              list = VxbeDesktopType.conversationBody,
              textLink = linkStyles,
            ),
          modifier = modifier,
          components =
            markdownComponents(
              codeFence = {
                MarkdownCodeFence(it.content, it.node, it.typography.code) { code, language, style ->
                  DesktopMarkdownCodeBlock(
                    code = code,
                    language = language,
                    style = style,
                  )
                }
              },
              codeBlock = {
                MarkdownCodeBlock(it.content, it.node, it.typography.code) { code, language, style ->
                  DesktopMarkdownCodeBlock(
                    code = code,
                    language = language,
                    style = style,
                  )
                }
              },
            ),
        )
      }
    }
  }
}

/**
 * Builds a UriHandler with the routing rules below. Passing null for either optional callback
 * sends those links to the system browser instead.
 */
internal fun desktopMarkdownUriHandler(
  onOpenYouTubeVideo: ((String) -> Unit)?,
  onOpenWebLink: ((String) -> Unit)?,
  openInSystemBrowser: (String) -> Unit,
  openInMailClient: (String) -> Unit,
): UriHandler =
  object : UriHandler {
    override fun openUri(uri: String) {
      // Order matters. Mail addresses are checked before the web check, so they reach the mail
      // client. URIs that are neither mail nor web addresses are dropped silently.
      when {
        isDesktopMailAddress(uri) -> openInMailClient(uri)
        !isDesktopWebAddress(uri) -> Unit
        else -> {
          val youTubeVideoId = youtubeVideoId(uri)
          when {
            // The YouTube route needs both an extracted video id and a callback. If either is
            // missing, the link falls through to the web branches.
            youTubeVideoId != null && onOpenYouTubeVideo != null -> {
              onOpenYouTubeVideo(youTubeVideoId)
            }
            // In-app opening applies only to URLs that isDesktopPersonBrowserOpenUrl accepts.
            // Every other web URL goes to the system browser.
            onOpenWebLink != null && isDesktopPersonBrowserOpenUrl(uri) ->
              onOpenWebLink(uri)
            else -> openInSystemBrowser(uri)
          }
        }
      }
    }
  }

/**
 * The flavour, parser and reference-link handler are remembered, so recompositions reuse them. The
 * parser is keyed on the flavour, so it is rebuilt only if the flavour instance changes.
 */
@Composable
private fun rememberDesktopLiveMarkdownRenderState(content: String): State {
  val flavour = remember { GFMFlavourDescriptor() }
  val parser = remember(flavour) { MarkdownParser(flavour) }
  val referenceLinkHandler = remember { ReferenceLinkHandlerImpl() }
  val markdownState =
    rememberMarkdownState(
      content = content,
      retainState = true,
      flavour = flavour,
      parser = parser,
      referenceLinkHandler = referenceLinkHandler,
      immediate = false,
    )
  // Collecting the library's state flow makes this composable recompose as each new state is
  // emitted.
  val state by markdownState.state.collectAsState()
  return state
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun DesktopMarkdownCodeBlock(
  code: String,
  language: String?,
  style: TextStyle,
) {
  val clipboard = LocalClipboard.current
  val scope = rememberCoroutineScope()
  // Keyed on the code text, so a block whose content changes starts in the not-copied state.
  val copiedCode = remember(code) { mutableStateOf(false) }
  // The effect restarts whenever the flag changes. When it becomes true, it waits 1.6 s and clears
  // the flag, which brings back the copy icon. If the block leaves composition during the wait,
  // the effect is cancelled.
  LaunchedEffect(copiedCode.value) {
    if (copiedCode.value) {
      delay(DESKTOP_MARKDOWN_COPIED_CONFIRMATION_MILLIS)
      copiedCode.value = false
    }
  }
  val containerShape = RoundedCornerShape(10.dp)
  val containerColor =
    MaterialTheme.colorScheme.surfaceVariant
      .copy(alpha = 0.50f)
  val containerBorder =
    BorderStroke(
      width = VxbeDesktopSpacing.hairline,
      color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f),
    )
  // Setting a clip entry is a suspend call, so the copy runs in the composition's coroutine scope.
  // The onCopied callback sets the flag that drives the confirmation effect above.
  val copyCode =
    remember(scope, code, clipboard, copiedCode) {
      {
        scope.launch {
          copyDesktopText(
            text = code,
            writeToClipboard = { text -> clipboard.setClipEntry(ClipEntry(StringSelection(text))) },
            onCopied = { copiedCode.value = true },
          )
        }
        // launch returns a Job, so an explicit Unit makes the lambda match the () -> Unit click
        // handler type.
        Unit
      }
    }
  Surface(
    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
    shape = containerShape,
    color = containerColor,
    border = containerBorder,
  ) {
    Column {
      DesktopMarkdownCodeHeader(
        language = language,
        copied = copiedCode.value,
        onCopyCode = copyCode,
      )
      DesktopMarkdownCodeText(
        code = code,
        style = style,
      )
    }
  }
}

@Composable
private fun DesktopMarkdownCodeHeader(
  language: String?,
  copied: Boolean,
  onCopyCode: () -> Unit,
) {
  Row(
    modifier =
      Modifier
        .fillMaxWidth()
        .padding(start = 14.dp, top = 6.dp, end = 6.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Blank or missing languages fall back to the generic label. For example, " kotlin " becomes
    // "KOTLIN", while null or "  " gives CODE_LABEL. Locale.ROOT keeps uppercasing independent of
    // the user's locale.
    val headerLabel =
      language?.trim()?.takeIf { it.isNotEmpty() }?.uppercase(Locale.ROOT) ?: DesktopMarkdownCopy.CODE_LABEL
    Text(
      text = headerLabel,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = VxbeDesktopType.sectionLabel,
    )
    IconButton(onClick = onCopyCode, modifier = Modifier.size(28.dp)) {
      // Icon, accessibility description and tint all switch together on the copied flag, so screen
      // readers announce the same state that is shown.
      val icon = if (copied) Icons.Rounded.Check else Icons.Rounded.ContentCopy
      val iconDescription = if (copied) DesktopMarkdownCopy.COPIED_LABEL else DesktopMarkdownCopy.COPY_CODE_ACTION
      val tint =
        if (copied) {
          MaterialTheme.colorScheme.secondary
        } else {
          MaterialTheme.colorScheme.onSurfaceVariant
        }
      Icon(
        imageVector = icon,
        contentDescription = iconDescription,
        modifier = Modifier.size(15.dp),
        tint = tint,
      )
    }
  }
}

@Composable
private fun DesktopMarkdownCodeText(
  code: String,
  style: TextStyle,
) {
  // SelectionContainer lets users select part of the code by hand. Horizontal scroll gives the
  // text unbounded width, so long lines scroll instead of wrapping.
  SelectionContainer {
    Text(
      text = code,
      modifier =
        Modifier
          .horizontalScroll(rememberScrollState())
          .padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
      color = MaterialTheme.colorScheme.onSurface,
      style = style,
    )
  }
}

/** Parses a small sample a few times so that later [MarkdownParser] runs start warm. */
internal fun warmDesktopMarkdownParser() {
  // Uses its own flavour and parser rather than the composables' remembered ones, and discards
  // every parsed tree. Only the side effect of having run the parser remains.
  val flavour = GFMFlavourDescriptor()
  val parser = MarkdownParser(flavour)
  repeat(DESKTOP_MARKDOWN_WARMUP_PASSES) {
    parser.buildMarkdownTreeFromString(DESKTOP_MARKDOWN_WARMUP_SAMPLE)
  }
}
